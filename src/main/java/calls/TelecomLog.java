/*
 * Writes call events to logcat and carries out small call steps: communication audio mode,
 * starting MessengerCallForegroundService, and speaker routing. markPending stores the report time
 * under pending_<callId>, and clearPending removes that entry and logs how long it waited. logCall
 * puts callId= in front of every detail, so callers pass only the event and an optional extra.
 */
package calls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selvevik.mobile.MessengerCallForegroundService;

/**
 * The call trace (logcat tag MessengerTelecom) and the small steps of an active call. A reported
 * incoming call stays pending (prefs messenger_call_trace) until Telecom builds its connection.
 */
public final class TelecomLog {
    private static final String TAG = "MessengerTelecom";

    private TelecomLog() {}

    public static void log(String event, String detail) {
        // A null or empty detail logs the bare event; otherwise log("X", "a") writes "X | a".
        Log.i(TAG, detail == null || detail.isEmpty() ? event : event + " | " + detail);
    }

    public static void logCall(String event, String callId, String detail) {
        // logCall("END_CALL", "c1", "known=true") logs "END_CALL | callId=c1 known=true", and an
        // empty detail adds no trailing space.
        log(event, "callId=" + callId + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    public static void markPending(Context context, String callId) {
        context.getSharedPreferences("messenger_call_trace", Context.MODE_PRIVATE).edit()
                .putLong("pending_" + callId, System.currentTimeMillis()).apply();
    }

    public static void clearPending(Context context, String callId) {
        SharedPreferences sp = context.getSharedPreferences("messenger_call_trace", Context.MODE_PRIVATE);
        // 0 is the default for a missing key and means the call was never marked, so the log says
        // "not pending" instead of a wait time.
        long since = sp.getLong("pending_" + callId, 0L);
        sp.edit().remove("pending_" + callId).apply();
        logCall("PENDING_CLEARED", callId, since == 0L ? "not pending" : "waitedMs=" + (System.currentTimeMillis() - since));
    }

    /** The call is active: call audio goes to the communication mode. */
    public static void onCallActive(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
        log("CALL_ACTIVE", "");
    }

    public static void startCallService(Context context, String callId, String title) {
        ContextCompat.startForegroundService(context, new Intent(context, MessengerCallForegroundService.class)
                .putExtra("call_id", callId)
                .putExtra("title", title));
        logCall("CALL_SERVICE_START", callId, "");
    }

    /** Routes call audio to the built-in speaker or back to the default device (API 31+). */
    public static void routeSpeaker(AudioManager audioManager, boolean speaker) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (!speaker) {
            audioManager.clearCommunicationDevice();
            return;
        }
        // If no built-in speaker is among the available devices, the route stays as it was and
        // nothing is logged.
        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                log("AUDIO_ROUTE", "speaker ok=" + audioManager.setCommunicationDevice(device));
                return;
            }
        }
    }
}
