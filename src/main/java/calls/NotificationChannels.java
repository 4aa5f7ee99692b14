package calls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The notification channel the call services post to, the plug-in's attachment state, and the
 * call action a tapped notification leaves for the page (prefs messenger_push, read by getPendingCall).
 */
public final class NotificationChannels {
    public static final String CALLS_CHANNEL = "messenger_calls_v2";
    /** IncomingCallRingService's notification. */
    public static final int INCOMING_NOTIFICATION_ID = 9003;

    public static volatile boolean pluginAttached;
    public static volatile String activeChatId;

    private NotificationChannels() {}

    public static void init(Context context) {
        createChannels(context.getApplicationContext());
    }

    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel calls = new NotificationChannel(CALLS_CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(null, null);
        context.getSystemService(NotificationManager.class).createNotificationChannel(calls);
    }

    public static void cancelIncoming(Context context) {
        context.getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION_ID);
    }

    /** Keeps the action and the call's extras; for the same call, extras the intent lacks keep their stored value. */
    public static void handleCallAction(Context context, String action, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("messenger_push", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putString("pending_call_action", action);
        String callId = intent.getStringExtra("call_id");
        boolean otherCall = callId != null && !callId.equals(prefs.getString("pending_call_id", null));
        String[][] keys = {{"call_id", "pending_call_id"}, {"from_user_id", "pending_from_user_id"},
                {"call_kind", "pending_call_kind"}, {"sdp", "pending_call_sdp"},
                {"caller_name", "pending_caller_name"}, {"avatar_url", "pending_caller_avatar"}};
        for (String[] key : keys) {
            String value = intent.getStringExtra(key[0]);
            if (value != null) editor.putString(key[1], value);
            else if (otherCall) editor.remove(key[1]);
        }
        editor.apply();
    }
}
