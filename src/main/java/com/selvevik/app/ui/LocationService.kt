/*
 * The settings live in shared preferences read through the companion. setEnabled both stores the
 * flag and starts or stops the service, so the flag and the service stay in step only when they
 * are changed through it. While the service runs, onCreate puts it in the foreground, and each
 * onStartCommand registers one listener afresh on every enabled provider. The listener only logs
 * through AppLogger, whose enabled flag setLogEnabled also updates in this process.
 */
package com.selvevik.app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Location tracking: while enabled, a foreground service that takes a location fix every interval
 * and writes it to the geo log. Its settings (on/off, interval in minutes, "Писать лог") are kept
 * in the location_prefs preferences and set from Settings.
 */
class LocationService : Service() {

    companion object {
        private const val NOTIF_ID = 3002
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("location_prefs", Context.MODE_PRIVATE)

        fun isEnabled(ctx: Context) = prefs(ctx).getBoolean("enabled", false)

        /** Stores the setting and starts or stops the service. */
        fun setEnabled(ctx: Context, on: Boolean) {
            // The flag is stored before the start or stop, so isEnabled already reports the new
            // value.
            prefs(ctx).edit().putBoolean("enabled", on).apply()
            val intent = Intent(ctx, LocationService::class.java)
            when {
                !on -> ctx.stopService(intent)
                // From API 26 a service started this way must call startForeground soon after it
                // starts, which onCreate does.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> ctx.startForegroundService(intent)
                else -> ctx.startService(intent)
            }
        }

        /** Minutes between fixes. */
        fun getInterval(ctx: Context) = prefs(ctx).getInt("interval", 5)
        /**
         * This only stores the value; a running service uses it at its next onStartCommand.
         */
        fun setInterval(ctx: Context, minutes: Int) = prefs(ctx).edit().putInt("interval", minutes).apply()

        fun isLogEnabled(ctx: Context) = prefs(ctx).getBoolean("log_enabled", false)
        fun setLogEnabled(ctx: Context, on: Boolean) {
            prefs(ctx).edit().putBoolean("log_enabled", on).apply()
            // Logging switches at once in this process; a new process reads the stored value
            // through AppLogger.init.
            AppLogger.enabled = on
        }
    }

    private val listener = object : LocationListener {
        // One line per fix, e.g. "gps: 59.91, 10.75 ±12.0 м".
        override fun onLocationChanged(loc: Location) =
            AppLogger.geo("${loc.provider}: ${loc.latitude}, ${loc.longitude} ±${loc.accuracy} м")
        // Abstract before API 30, so they are spelled out.
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The service may start in a new process where AppLogger.enabled is still false, so the
        // stored setting is loaded first.
        AppLogger.init(this)
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("location", "Геолокация", NotificationManager.IMPORTANCE_MIN))
        val notif = NotificationCompat.Builder(this, "location")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Геолокация")
            .setContentText("Отслеживание местоположения включено")
            .setOngoing(true)
            .setSilent(true)
            .build()
        // The location service type exists only from API 29, so older versions pass 0.
        ServiceCompat.startForeground(this, NOTIF_ID, notif,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
    }

    /** Each start (also after Save in Settings) re-requests the fixes with the stored interval. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val lm = getSystemService(LocationManager::class.java)
        // Old registrations are removed first, so repeated starts leave the listener registered
        // only once, at the current interval.
        lm.removeUpdates(listener)
        val minutes = getInterval(this)
        // Disabled providers are skipped; if both are off, nothing is requested and the log line
        // still reports an empty list, "[]".
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { lm.isProviderEnabled(it) }
        try {
            providers.forEach {
                // The interval is converted to milliseconds as a Long, e.g. 5 minutes is 300000
                // ms; minimum distance 0 leaves time as the only limit.
                lm.requestLocationUpdates(it, minutes * 60_000L, 0f, listener, Looper.getMainLooper())
            }
            AppLogger.geo("Отслеживание включено: каждые $minutes мин, источники $providers")
        } catch (e: SecurityException) {
            AppLogger.geo("Нет разрешения на геолокацию: ${e.message}")
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops fixes once the service is stopped.
        getSystemService(LocationManager::class.java).removeUpdates(listener)
        AppLogger.geo("Отслеживание выключено")
    }
}
