package com.selvevik.mobile;

import M.TokenRefreshCallback;

import M2.NullCheckKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import y2.NotificationChannels;
import y2.TelecomAccount;

/** Refreshes FCM + channels + telecom after boot / app upgrade. */
public final class MessengerBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or any other action returns here, so only boot and package replacement
        // refresh state.
        if (!NullCheckKt.areEqual(action, Intent.ACTION_BOOT_COMPLETED)
                && !NullCheckKt.areEqual(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }
        Log.i("MessengerBoot", "boot/replace — refresh FCM + telecom");
        // Channels and the telecom account are set up before the token refresh. Both take the
        // application context.
        NotificationChannels.createChannels(context.getApplicationContext());
        TelecomAccount.register(context.getApplicationContext());
        FirebaseMessaging.c().e().b(new TokenRefreshCallback(
                11, context));
    }
}
