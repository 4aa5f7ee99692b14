/*
 * Registers the app's self-managed phone account with Telecom and keeps its handle and the
 * application context in static fields. reportIncomingCall registers the account on first use,
 * marks the call pending in TelecomLog and passes the call's fields as extras to
 * addNewIncomingCall. endCall finishes any connection known for the id and clears CallRegistry's
 * accepted id if it matches. It then stops the alert and MessengerCallForegroundService.
 */
package calls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.selvevik.mobile.MessengerCallForegroundService;
import com.selvevik.mobile.MessengerConnectionService;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's self-managed phone account and the calls Telecom created through
 * MessengerConnectionService, by call id.
 */
public final class TelecomHelper {
    /**
     * Stays null until setup succeeds; reportIncomingCall reads null as "not registered yet".
     */
    public static volatile PhoneAccountHandle phoneAccountHandle;
    public static volatile Context appContext;
    public static final ConcurrentHashMap<String, TelecomConnection> connections = new ConcurrentHashMap<>();

    private TelecomHelper() {}

    /** Registers the self-managed phone account; false where Telecom cannot take it. */
    public static boolean setup(Context context) {
        // Stored before the version check, so appContext is set even when setup returns false.
        appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        TelecomManager tm = context.getSystemService(TelecomManager.class);
        if (tm == null) return false;
        PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName(context, MessengerConnectionService.class), "messenger");
        PhoneAccount account = PhoneAccount.builder(handle, "Messenger")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .build();
        try {
            tm.registerPhoneAccount(account);
        } catch (RuntimeException e) {
            TelecomLog.log("ACCOUNT_REGISTER_FAIL", e.toString());
            return false;
        }
        phoneAccountHandle = handle;
        TelecomLog.log("ACCOUNT_REGISTERED", handle.getId());
        return true;
    }

    /** Hands the call to Telecom, which asks MessengerConnectionService for its connection. */
    public static boolean reportIncomingCall(Context context, String callId, String fromUserId,
                                             String callerName, String sdp, String avatarUrl) {
        // Because of short-circuiting, setup runs only while no handle is stored; later reports
        // reuse the stored handle.
        if (phoneAccountHandle == null && !setup(context)) return false;
        Bundle extras = new Bundle();
        extras.putString("messenger_call_id", callId);
        extras.putString("messenger_from_user_id", fromUserId);
        extras.putString("messenger_caller_name", callerName);
        extras.putString("messenger_sdp", sdp);
        extras.putString("messenger_avatar_url", avatarUrl);
        try {
            // The mark is written before addNewIncomingCall; if that call throws, the catch clears
            // it, so a failed report leaves no pending entry.
            TelecomLog.markPending(context, callId);
            context.getSystemService(TelecomManager.class).addNewIncomingCall(phoneAccountHandle, extras);
        } catch (RuntimeException e) {
            TelecomLog.logCall("REPORT_INCOMING_FAIL", callId, e.toString());
            TelecomLog.clearPending(context, callId);
            return false;
        }
        TelecomLog.logCall("REPORT_INCOMING_OK", callId, "from=" + fromUserId);
        return true;
    }

    /** Disconnects the call, forgets it and stops its alert and foreground service. */
    public static void endCall(Context context, String callId) {
        // A null callId matches no connection and never clears the accepted call, but the alert
        // and the foreground service are still stopped.
        TelecomConnection connection = callId == null ? null : connections.get(callId);
        if (connection != null) connection.finish(DisconnectCause.LOCAL);
        if (callId != null && callId.equals(CallRegistry.acceptedCallId)) CallRegistry.acceptedCallId = null;
        CallForegroundController.stopAlert(context, callId, false);
        context.stopService(new Intent(context, MessengerCallForegroundService.class));
        TelecomLog.logCall("END_CALL", callId, "known=" + (connection != null));
    }
}
