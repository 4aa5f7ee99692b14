/*
 * Acts only on boot-completed or own-package-replaced broadcasts, and returns early for any other
 * action or a null intent. On those broadcasts it recreates the notification channels and runs
 * TelecomHelper setup, both with the application context. It then asks Firebase Messaging for the
 * current token and hands the asynchronous result to a TokenTask.
 */
package com.selvevik.mobile;

import calls.NotificationChannels;
import calls.TelecomHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import listeners.TokenTask;

/** Refreshes FCM + channels + telecom after boot / app upgrade. */
public final class MessengerBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        Log.i("MessengerBoot", "boot/replace — refresh FCM + telecom");
        NotificationChannels.createChannels(context.getApplicationContext());
        TelecomHelper.setup(context.getApplicationContext());
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenTask(
                11, context));
    }
}
