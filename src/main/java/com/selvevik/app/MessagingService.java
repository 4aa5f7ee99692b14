/*
 * Handles incoming Firebase Cloud Messaging pushes and turns them into notifications.
 * onMessageReceived fills title and body from the notification payload or the data map, makes sure
 * both channels exist, then routes on the data type field: calls go to showCallNotification, chat
 * messages to showNotification. Both draw ids from nextNotifId, whose counter is kept in a static
 * field and a preferences file. Taps are broadcast to NotificationClickReceiver, which relies on
 * the chat id tag and the summary id 0 set here.
 */
package com.selvevik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.selvevik.app.ui.MainActivity;
import calls.NotificationChannels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and turns each into a system notification, save messages for the chat
 * NotificationChannels.activeChatId names. Call-type messages go to the calls channel; everything
 * else goes to the grouped messages channel.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    private static final String CHANNEL_MESSAGES = "messages";
    private static final String CHANNEL_CALLS = "calls";
    private static final String GROUP_KEY = "com.selvevik.app.MESSAGES";
    /**
     * NotificationClickReceiver cancels the summary by the literal 0 with no tag, so the two
     * values must stay in step.
     */
    private static final int SUMMARY_ID = 0;

    /**
     * Ids start at 1000 so per-notification ids never clash with SUMMARY_ID, which is 0. Each id
     * also serves as the PendingIntent request code. The next id is also kept in preferences, so
     * a restarted process does not hand out the ids of notifications that are still shown.
     */
    private static int notifIdCounter = 1000;

    /**
     * Returns the larger of the in-memory counter and the stored next_id, then records id+1 in
     * both places. After a process restart the static field is back at 1000, so with next_id at
     * 1005 the call returns 1005 and stores 1006. The write uses apply, so it reaches disk
     * asynchronously.
     */
    private int nextNotifId() {
        SharedPreferences prefs = getSharedPreferences("notif_ids", MODE_PRIVATE);
        int id = Math.max(notifIdCounter, prefs.getInt("next_id", 1000));
        notifIdCounter = id + 1;
        prefs.edit().putInt("next_id", notifIdCounter).apply();
        return id;
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM message received");

        String title = null;
        String body = null;

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        Map<String, String> data = remoteMessage.getData();
        if (title == null) title = data.get("title");
        if (body == null) body = data.get("body");

        if (title == null) title = "Мислят";
        if (body == null) body = "";

        String type = data.containsKey("type") ? data.get("type") : null;
        String chatId = data.containsKey("chatId") ? data.get("chatId") : null;

        Log.d(TAG, "type: " + type + ", chatId: " + chatId);

        // Runs on every message so the channels exist before any notify call; on API 26 and later
        // a notification posted to a channel that does not exist is not shown.
        createNotificationChannels();

        // Call messages skip the active-chat check and are shown even while a chat is open; a
        // message with no chatId is never suppressed.
        if ("call".equals(type)) {
            String callerId = data.containsKey("callerId") ? data.get("callerId") : null;
            String callerName = data.containsKey("callerName") ? data.get("callerName") : null;
            showCallNotification(title, body, callerId, callerName);
        } else if (chatId == null || !chatId.equals(NotificationChannels.activeChatId)) {
            showNotification(title, body, chatId);
        }
    }

    /**
     * Below API 26 nothing is created and the builders' channel ids are ignored, so the
     * setPriority values decide how prominent each notification is.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            NotificationChannel msgCh = new NotificationChannel(
                CHANNEL_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
            msgCh.enableVibration(true);
            nm.createNotificationChannel(msgCh);

            NotificationChannel callCh = new NotificationChannel(
                CHANNEL_CALLS, "Звонки", NotificationManager.IMPORTANCE_MAX);
            callCh.enableVibration(true);
            // Milliseconds alternating wait and vibrate: start at once, then three 500 ms pulses
            // separated by 200 ms pauses.
            callCh.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
            callCh.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            callCh.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(callCh);
        }
    }

    private void showCallNotification(@NonNull String title, @NonNull String body,
                                       @Nullable String callerId, @Nullable String callerName) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        int notifId = nextNotifId();

        Intent clickIntent = new Intent(this, NotificationClickReceiver.class);
        clickIntent.putExtra("isCall", true);
        clickIntent.putExtra("callerId", callerId != null ? callerId : "");
        clickIntent.putExtra("callerName", callerName != null ? callerName : "");
        // The action string and the request code both embed notifId, so each notification gets its
        // own PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite an earlier call's caller
        // extras.
        clickIntent.setAction("NOTIF_CALL_CLICK_" + notifId);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent callPending = PendingIntent.getBroadcast(this, notifId, clickIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(true)
            .setTimeoutAfter(30000)
            .setContentIntent(callPending)
            .setFullScreenIntent(callPending, true);

        manager.notify(notifId, builder.build());
    }

    private void showNotification(@NonNull String title, @NonNull String body, @Nullable String chatId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        int notifId = nextNotifId();
        // A missing chatId becomes the empty tag; NotificationClickReceiver ignores an empty
        // chatId, so tapping such a notification only opens the app.
        String tag = chatId != null ? chatId : "";

        Intent clickIntent = new Intent(this, NotificationClickReceiver.class);
        clickIntent.putExtra("chatId", tag);
        clickIntent.putExtra("notifId", notifId);
        clickIntent.setAction("NOTIF_CLICK_" + notifId);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent msgPending = PendingIntent.getBroadcast(this, notifId, clickIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP_KEY)
            .setAutoCancel(true)
            .setContentIntent(msgPending);

        // The chat id is the tag so NotificationClickReceiver can cancel all of one chat's
        // notifications by comparing tags.
        manager.notify(tag, notifId, builder.build());

        Intent summaryClick = new Intent(this, MainActivity.class);
        summaryClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int sFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent summaryPending = PendingIntent.getActivity(this, 0, summaryClick, sFlags);

        NotificationCompat.Builder summary = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Мислят")
            .setContentText("Новые сообщения")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(summaryPending);

        // Reposted after every message with the same id and no tag, so only one summary exists at
        // a time.
        manager.notify(SUMMARY_ID, summary.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Only logs; the token is neither stored nor sent anywhere by this code.
        Log.d(TAG, "New FCM token received");
    }
}
