/*
 * Handles taps on the notifications built by MessagingService. For a call it stores the caller for
 * the web layer; for a message it stores the chat id and clears that chat's notifications. In
 * every case it then brings up MainActivity.
 */
package com.selvevik.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.selvevik.app.ui.MainActivity;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isCall = intent.getBooleanExtra("isCall", false);

        if (isCall) {
            String callerId = intent.getStringExtra("callerId");
            String callerName = intent.getStringExtra("callerName");
            Log.d("NotifClick", "Clicked CALL notification, callerId: " + callerId);
            // An empty or missing caller id stores nothing, but the app is still opened below.
            if (callerId != null && !callerId.isEmpty()) {
                NotificationBridgePlugin.setPendingCallData(context, callerId, callerName);
            }
        } else {
            String chatId = intent.getStringExtra("chatId");
            Log.d("NotifClick", "Clicked MESSAGE notification, chatId: " + chatId);

            if (chatId != null && !chatId.isEmpty()) {
                NotificationBridgePlugin.setPendingChatId(context, chatId);
                cancelNotificationsForChat(context, chatId);
            }
        }

        Intent launchIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    /**
     * Cancels every active notification whose tag equals chatId and notes whether any other
     * non-summary notification remains. Example: two notifications tagged "a" and one tagged "b";
     * tapping "a" cancels both, while "b" sets hasOthers, so the summary stays.
     */
    private void cancelNotificationsForChat(Context context, String chatId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        StatusBarNotification[] active = nm.getActiveNotifications();
        boolean hasOthers = false;
        for (StatusBarNotification sbn : active) {
            String tag = sbn.getTag();
            if (chatId.equals(tag)) {
                nm.cancel(tag, sbn.getId());
            } else if (sbn.getId() != 0) {
                hasOthers = true;
            }
        }
        // Drop the group summary (id 0) once no other notifications remain
        if (!hasOthers) {
            nm.cancel(0);
        }
    }
}
