/*
 * Handles completion of a Task that yields the FCM token. The constructor's mode decides how
 * requester and plugin are cast later, so each caller must pair a mode with matching objects. A
 * failed task, a null result and a blank string all count as no token: this is logged, and only
 * mode 8 answers, rejecting with the exception's message or "fcm_token_unavailable".
 */
package listeners;

import android.content.Context;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.selvevik.mobile.MessengerMobilePlugin;

/**
 * Receives the FCM token and caches it in prefs messenger_push/fcm_token. Mode 8 (Invoke, plug-in):
 * answers getFcmToken with {token} or rejects; mode 9 (tag, plug-in): the plug-in's start; mode 11
 * (Context): the refresh after boot.
 */
public final class TokenTask implements OnCompleteListener<String> {
    private final int mode;
    private final Object requester;
    private final Object plugin;

    public TokenTask(int mode, Object requester, Object plugin) {
        this.mode = mode;
        this.requester = requester;
        this.plugin = plugin;
    }

    public TokenTask(int mode, Object requester) {
        this(mode, requester, null);
    }

    @Override
    public void onComplete(Task<String> task) {
        // Success is checked first because getResult on a failed task throws.
        String token = task.isSuccessful() ? task.getResult() : null;
        if (token == null || token.trim().isEmpty()) {
            Exception error = task.getException();
            Log.w("MessengerMobilePlugin", "FCM token unavailable (mode " + mode + ")", error);
            if (mode == 8) {
                ((Invoke) requester).reject(error != null && error.getMessage() != null ? error.getMessage() : "fcm_token_unavailable");
            }
            return;
        }
        // Mode 11 passes its own Context; every other mode reads the plugin's activity, so plugin
        // must be non-null there.
        Context context = mode == 11 ? (Context) requester : ((MessengerMobilePlugin) plugin).activity;
        context.getSharedPreferences("messenger_push", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
        if (mode == 8) {
            JSObject js = new JSObject();
            js.put("token", token);
            ((Invoke) requester).resolve(js);
        }
    }
}
