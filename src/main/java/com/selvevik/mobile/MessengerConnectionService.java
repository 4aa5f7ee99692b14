/*
 * Telecom connection service that turns incoming and outgoing requests into TelecomConnection
 * objects. Both create paths read the messenger_* extras through createConnection, then set the
 * connection ringing or dialing. Each path also sets the address and caller name and registers the
 * connection in TelecomHelper.connections under its call id. Failed requests are only logged, with
 * their address and extras keys. logRequest writes a one-line summary and marks blank ids as
 * <empty>.
 */
package com.selvevik.mobile;

import M.ConnectionProperties;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import calls.TelecomConnection;
import calls.TelecomHelper;
import calls.TelecomLog;

import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Telecom connection service that builds call connections from the request extras.
 */
public final class MessengerConnectionService extends ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        // A null request or missing extras yields an empty Bundle, so createConnection fills every
        // field with empty strings and false instead of failing.
        Bundle extras = request != null ? request.getExtras() : null;
        if (extras == null) extras = new Bundle();
        logRequest("CREATE_INCOMING", request, extras);

        TelecomConnection connection = createConnection(extras, false);
        connection.setRinging();
        TelecomLog.logCall("SET_RINGING", connection.callId, "");
        // The pending record in TelecomLog is cleared only for a non-blank call id, once the
        // connection is ringing.
        if (!StringsKt.isBlank(connection.callId)) {
            TelecomLog.clearPending(getApplicationContext(), connection.callId);
        }

        // Request address, tel URI fallback.
        Uri address = request != null ? request.getAddress()
                : Uri.fromParts("tel", connection.callId, null);
        // Without a request address, the call id is used as the tel number; for example, call id
        // abc gives tel:abc.
        if (address == null) address = Uri.fromParts("tel", connection.callId, null);
        connection.setAddress(address, TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(connection.displayName, TelecomManager.PRESENTATION_ALLOWED);

        // Stored under the call id; the outgoing path stores into the same collection, so both
        // directions share one lookup.
        TelecomHelper.connections.put(connection.callId, connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Bundle extras = request != null ? request.getExtras() : null;
        Set<String> keys = extras != null ? extras.keySet() : null;
        // The failure line carries only the address and the extras key names, not their values.
        String detail = "address=" + (request != null ? request.getAddress() : null) + " extrasKeys=" + keys;
        Log.i("MessengerConnSvc",
                detail.length() != 0 ? "CREATE_INCOMING_FAILED | " + detail : "CREATE_INCOMING_FAILED");
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Bundle extras = request != null ? request.getExtras() : null;
        if (extras == null) extras = new Bundle();
        logRequest("CREATE_OUTGOING", request, extras);

        TelecomConnection connection = createConnection(extras, true);
        // Outgoing connections start in the dialing state, where incoming ones start ringing.
        connection.setDialing();
        TelecomLog.logCall("SET_DIALING", connection.callId, "");

        // Unlike the incoming path, the fallback tel URI here is built from the peer user id, not
        // the call id.
        Uri address = request != null ? request.getAddress()
                : Uri.fromParts("tel", connection.fromUserId, null);
        if (address == null) address = Uri.fromParts("tel", connection.fromUserId, null);
        connection.setAddress(address, TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(connection.displayName, TelecomManager.PRESENTATION_ALLOWED);

        TelecomHelper.connections.put(connection.callId, connection);
        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Bundle extras = request != null ? request.getExtras() : null;
        Set<String> keys = extras != null ? extras.keySet() : null;
        String detail = "address=" + (request != null ? request.getAddress() : null) + " extrasKeys=" + keys;
        Log.i("MessengerConnSvc",
                detail.length() != 0 ? "CREATE_OUTGOING_FAILED | " + detail : "CREATE_OUTGOING_FAILED");
    }

    /**
     * Build a [TelecomConnection] from the request extras: call id, from user id,
     * caller name, sdp, avatar url, outgoing.
     */
    public final TelecomConnection createConnection(Bundle extras, boolean forceOutgoing) {
        TelecomConnection connection = new TelecomConnection(getApplicationContext());
        String callId = extras.getString("messenger_call_id");
        // Missing extras become empty strings, so later reads of these fields get empty strings
        // instead of null.
        connection.callId = callId != null ? callId : "";
        String fromUserId = extras.getString("messenger_from_user_id");
        connection.fromUserId = fromUserId != null ? fromUserId : "";
        String callerName = extras.getString("messenger_caller_name");
        connection.displayName = callerName != null ? callerName : "";
        String sdp = extras.getString("messenger_sdp");
        connection.sdp = sdp != null ? sdp : "";
        String avatarUrl = extras.getString("messenger_avatar_url");
        connection.avatarUrl = avatarUrl != null ? avatarUrl : "";
        // True when the caller forces it or the messenger_outgoing extra is true. The incoming
        // path passes false, so there the value comes from the extra alone.
        connection.outgoing = forceOutgoing || extras.getBoolean("messenger_outgoing", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ConnectionProperties.apply(connection);
        }
        TelecomLog.logCall("CONNECTION_BUILT", connection.callId,
                "outgoing=" + connection.outgoing
                        + " fromUserId=" + connection.fromUserId
                        + " caller=" + connection.displayName);
        return connection;
    }

    public static void logRequest(String label, ConnectionRequest request, Bundle extras) {
        // With empty-string defaults, missing and blank ids both print as <empty> below.
        String callId = extras.getString("messenger_call_id", "");
        String fromUserId = extras.getString("messenger_from_user_id", "");
        StringBuilder sb = new StringBuilder();
        sb.append("address=").append(request != null ? request.getAddress() : null);
        sb.append(" callId=").append(StringsKt.isBlank(callId) ? "<empty>" : callId);
        sb.append(" fromUserId=").append(StringsKt.isBlank(fromUserId) ? "<empty>" : fromUserId);
        sb.append(" extrasKeys=").append(extras.keySet());
        Log.i("MessengerConnSvc", sb.length() != 0 ? label + " | " + sb : label);
    }
}
