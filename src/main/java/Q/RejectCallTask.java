package Q;

import android.content.Context;
import android.util.Log;

import com.selvevik.app.crypto.KeyManager;
import com.selvevik.app.data.ApiClient;

import org.json.JSONObject;

/**
 * Background work for a call notification's action, chosen by mode: 4 tells the caller the call was
 * declined (call signal call_reject, signed like the program's own signals).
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
        if (mode == 4) sendReject();
    }

    private void sendReject() {
        String myId = KeyManager.INSTANCE.getDeviceId(context);
        if (myId == null) {
            Log.w("RejectCallTask", "not registered, reject stays local callId=" + callId);
            return;
        }
        String nickname = KeyManager.INSTANCE.getNickname(context);
        try {
            ApiClient.INSTANCE.post("/call/signal", new JSONObject()
                    .put("from_id", myId)
                    .put("to_id", fromUserId)
                    .put("kind", "call_reject")
                    .put("payload", new JSONObject().put("call_id", callId))
                    .put("from_nickname", nickname != null ? nickname : "")
                    .put("signature", KeyManager.INSTANCE.signString(context, myId + fromUserId + "call_reject")));
            Log.i("RejectCallTask", "call_reject sent callId=" + callId);
        } catch (Exception e) {
            Log.w("RejectCallTask", "call_reject failed callId=" + callId + ": " + e);
        }
    }
}
