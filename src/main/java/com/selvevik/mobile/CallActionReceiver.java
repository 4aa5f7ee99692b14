/*
 * Reacts to three notification actions for a call, ignoring a null or unknown action. Reject and
 * dismiss both stop the alert and cancel the incoming notification. Reject also clears the stored
 * pending call action and, when both ids are present, queues a RejectCallTask on the shared
 * background executor. Accept passes the intent to NotificationChannels and reopens the app's
 * launch activity, carrying the call extras across.
 */
package com.selvevik.mobile;

import Q.RejectCallTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import calls.CallForegroundController;
import calls.NotificationChannels;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import y2.BackgroundExecutor;

/**
 * Handles reject/dismiss/accept from the call notification.
 */
public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        String callId = intent.getStringExtra("call_id");
        // Null extras become empty strings, so the isBlank checks below need no null handling; a
        // blank call id is then passed to stopAlert as null.
        if (callId == null) callId = "";
        String fromUserId = intent.getStringExtra("from_user_id");
        if (fromUserId == null) fromUserId = "";

        if ("com.selvevik.mobile.CALL_REJECT".equals(action)) {
            Log.i("CallActionReceiver", "reject from notification callId=" + callId);
            // Stop ringing.
            CallForegroundController.stopAlert(context, StringsKt.isBlank(callId) ? null : callId, true);
            NotificationChannels.cancelIncoming(context);
            // Drop any pending call action.
            context.getSharedPreferences("messenger_push", Context.MODE_PRIVATE)
                    .edit().remove("pending_call_action").apply();

            // Run the reject task in the background.
            if (!StringsKt.isBlank(fromUserId) && !StringsKt.isBlank(callId)) {
                // The application context outlives this onReceive call, which may return before
                // the executor runs the task.
                BackgroundExecutor.executor.execute(
                        new RejectCallTask(context.getApplicationContext(), fromUserId, callId, 4));
            }
        } else if ("com.selvevik.mobile.CALL_DISMISS".equals(action)) {
            Log.i("CallActionReceiver", "dismiss/stop ring callId=" + callId);
            CallForegroundController.stopAlert(context, StringsKt.isBlank(callId) ? null : callId, true);
            NotificationChannels.cancelIncoming(context);
        } else if ("com.selvevik.mobile.CALL_ACCEPT".equals(action)) {
            Log.i("CallActionReceiver", "accept from notification callId=" + callId);
            NotificationChannels.handleCallAction(context, action, intent);
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP
                // with CLEAR_TOP brings an existing instance of the launch activity forward
                // instead of stacking a new one.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtra("call_action", action);
                launchIntent.putExtra("type", "call");
                // Only keys present in the broadcast are copied, so absent extras stay absent in
                // the launch intent instead of being added as null.
                for (String key : CollectionsKt.listOf(new String[]{"call_id", "from_user_id", "call_kind", "sdp",
                        "caller_name", "avatar_url"})) {
                    String value = intent.getStringExtra(key);
                    if (value != null) {
                        launchIntent.putExtra(key, value);
                    }
                }
                context.startActivity(launchIntent);
            }
        }
    }
}
