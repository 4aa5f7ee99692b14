/*
 * One call as a Telecom Connection, whose public fields start empty and are copied into every
 * intent it sends. System answer, reject and disconnect each log and broadcast an action inside
 * the app. Reject and disconnect then end the connection through finish, which also drops it from
 * TelecomHelper.connections. Showing the incoming UI starts IncomingCallRingService in the
 * foreground with the call id and caller name.
 */
package calls;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import androidx.core.content.ContextCompat;

import com.selvevik.mobile.IncomingCallRingService;

/**
 * One call as Telecom sees it. Answer, reject and disconnect from the system do what the incoming
 * notification's actions do (broadcasts to CallActionReceiver).
 */
public class TelecomConnection extends Connection {
    public final Context context;
    public String callId = "";
    public String fromUserId = "";
    public String displayName = "";
    public String sdp = "";
    public String avatarUrl = "";
    public boolean outgoing;

    public TelecomConnection(Context context) {
        this.context = context;
    }

    @Override
    public void onShowIncomingCallUi() {
        TelecomLog.logCall("SHOW_INCOMING_UI", callId, "");
        ContextCompat.startForegroundService(context, new Intent(context, IncomingCallRingService.class)
                .putExtra("call_id", callId)
                .putExtra("caller_name", displayName));
    }

    @Override
    public void onAnswer() {
        TelecomLog.logCall("ANSWER", callId, "");
        sendAction("com.selvevik.mobile.CALL_ACCEPT");
    }

    @Override
    public void onReject() {
        TelecomLog.logCall("REJECT", callId, "");
        sendAction("com.selvevik.mobile.CALL_REJECT");
        finish(DisconnectCause.REJECTED);
    }

    @Override
    public void onDisconnect() {
        TelecomLog.logCall("DISCONNECT", callId, "");
        sendAction("com.selvevik.mobile.CALL_DISMISS");
        finish(DisconnectCause.LOCAL);
    }

    /** Mutes the microphone (setTelecomMuted calls this by name). */
    public void setMuted(boolean muted) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(muted);
        TelecomLog.logCall("MUTED", callId, "muted=" + muted);
    }

    private void sendAction(String action) {
        // setPackage limits the broadcast to receivers in this app's own package.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtra("call_id", callId)
                .putExtra("from_user_id", fromUserId)
                .putExtra("caller_name", displayName)
                .putExtra("sdp", sdp)
                .putExtra("avatar_url", avatarUrl));
    }

    /** Ends the call with the given cause and forgets it. */
    void finish(int cause) {
        setDisconnected(new DisconnectCause(cause));
        destroy();
        // The two-argument remove deletes the entry only while callId still maps to this object,
        // so another connection stored under the same id is kept.
        TelecomHelper.connections.remove(callId, this);
    }
}
