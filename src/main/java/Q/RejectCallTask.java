/*
 * Runs a call notification's background action; only mode 4 does anything. It sends a call_reject
 * signal with the call id to fromUserId through CallManager, using this device's id from
 * KeyManager as the sender. With no device id, or if the JSON cannot be built, it logs a warning
 * and sends nothing.
 */
package Q;

import android.content.Context;
import android.util.Log;

import com.selvevik.app.call.CallManager;
import com.selvevik.app.crypto.KeyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background work for a call notification's action, chosen by mode: 4 tells the caller the call was
 * declined through the program's own call signalling (call_reject).
 */
public final class RejectCallTask implements Runnable {
    private final Context context;
    private final String fromUserId;
    private final String callId;
    private final int mode;

    public RejectCallTask(Context context, String fromUserId, String callId, int mode) {
        this.context = context;
        this.fromUserId = fromUserId;
        this.callId = callId;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any mode other than 4 makes run return without doing anything.
        if (mode == 4) sendReject();
    }

    private void sendReject() {
        String myId = KeyManager.INSTANCE.getDeviceId(context);
        if (myId == null) {
            Log.w("RejectCallTask", "not registered, reject stays local callId=" + callId);
            return;
        }
        try {
            CallManager.INSTANCE.sendSignal(context, myId, fromUserId, "call_reject",
                    new JSONObject().put("call_id", callId));
        } catch (JSONException e) {
            Log.w("RejectCallTask", "call_reject failed callId=" + callId + ": " + e);
        }
    }
}
