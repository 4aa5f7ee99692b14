/*
 * Shows an incoming-call ring as a foreground service. Each start reads the call id and caller
 * name from the intent and takes a partial wake lock capped at 60 seconds. It then posts an
 * ongoing, silent call notification whose tap and full-screen intents both open the app's launch
 * activity. The wake lock field is shared with onDestroy, which releases it if it is still held.
 */
package com.selvevik.mobile

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import calls.NotificationChannels

/**
 * Foreground-сервис входящего звонка: держит wake lock и показывает
 * уведомление о звонке с полноэкранным интентом.
 */
class IncomingCallRingService : Service() {
    /**
     * Holds the lock from the latest start; it is null before the first start and after onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        wakeLock?.let { lock ->
            if (lock.isHeld) lock.release()
        }
        wakeLock = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing call id becomes an empty string, and a missing or blank caller name falls back
        // to "Messenger".
        val callId = intent?.getStringExtra("call_id").orEmpty()
        val callerName = intent?.getStringExtra("caller_name").orEmpty().ifBlank { "Messenger" }

        // Держим процессор активным, пока идёт входящий звонок.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock?.let { if (it.isHeld) it.release() }   // a second start replaces the lock it holds
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "messenger:incoming_ring").apply {
            // Not reference-counted, so one release frees it. The 60-second timeout frees it even
            // if onDestroy never runs.
            setReferenceCounted(false)
            acquire(60_000L) // максимум 60 сек
        }

        NotificationChannels.createChannels(this)

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // The request code comes from the call id hash, so different calls get distinct
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the intent for a repeated id.
        val contentPendingIntent =
            PendingIntent.getActivity(
                this,
                callId.hashCode(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val builder = NotificationCompat.Builder(this, NotificationChannels.CALLS_CHANNEL)
        builder.setSmallIcon(android.R.drawable.sym_call_incoming)
        builder.setContentTitle(callerName)
        builder.setContentText("Входящий голосовой вызов")
        builder.setSubText("Messenger")
        builder.setOngoing(true)
        builder.setCategory(Notification.CATEGORY_CALL)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setContentIntent(contentPendingIntent)
        builder.setFullScreenIntent(contentPendingIntent, true)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // These settings post the notification without sound, and later updates do not alert
        // again.
        builder.setSilent(true)
        builder.setSound(null)
        builder.setOnlyAlertOnce(true)

        val notification: Notification = builder.build()

        // Переводим сервис в foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On Android 14 and later the phone-call foreground service type is passed explicitly.
            ServiceCompat.startForeground(
                this,
                NotificationChannels.INCOMING_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            )
        } else {
            startForeground(NotificationChannels.INCOMING_NOTIFICATION_ID, notification)
        }

        // Not restarted after a kill: the call it rang for went with the process.
        return START_NOT_STICKY
    }

    companion object {
        @JvmField
        val INITIAL_STATE = 0
    }
}
