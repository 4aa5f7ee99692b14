/*
 * Keeps the app in the foreground during a call by building an ongoing, low-priority call
 * notification on the calls channel and starting foreground with it. Each start reads optional
 * call_id and title extras, and a blank title falls back to a fixed default. Tapping the
 * notification opens the app's launch activity. Binding returns null.
 */
package com.selvevik.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import calls.NotificationChannels;

import kotlin.text.StringsKt;

/**
 * Foreground service for the duration of an active call.
 */
public final class MessengerCallForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String callId = intent != null ? intent.getStringExtra("call_id") : null;
        if (callId == null) callId = "";
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null) title = "";
        if (StringsKt.isBlank(title)) title = "Messenger";

        NotificationChannels.createChannels(this);

        // The call id's hash is the PendingIntent request code. Distinct calls therefore get
        // separate PendingIntents, while a repeat start for the same call updates the existing one
        // through FLAG_UPDATE_CURRENT.
        int requestCode = callId.hashCode();
        PendingIntent content = PendingIntent.getActivity(this, requestCode,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.CALLS_CHANNEL);
        builder.setSmallIcon(android.R.drawable.sym_call_outgoing);
        builder.setContentTitle(title);
        builder.setContentText("Активный звонок");
        builder.setOngoing(true);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setContentIntent(content);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        Notification notification = builder.build();

        // Both branches use id 9002, so repeated starts update one notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 the foreground service type must be given when starting, here the
            // phone-call type.
            ServiceCompat.startForeground(this, 9002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(9002, notification);
        }
        // START_STICKY asks the system to restart the service after it is killed. Such a restart
        // can deliver a null intent, which the null checks at the top handle.
        return START_STICKY;
    }
}
