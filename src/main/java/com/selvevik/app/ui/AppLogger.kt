package com.selvevik.app.ui

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's logs while "Писать лог" (LocationService.isLogEnabled) is on: each tag ("app",
 * "messages", "geo") goes to its own file a day, <tag>_yyyy-MM-dd.log, under Download/messenger/,
 * the folder the FileProvider shares from Settings.
 */
object AppLogger {
    /** Mirrors LocationService.isLogEnabled; set by init and by LocationService.setLogEnabled. */
    @Volatile var enabled = false

    val dir: File get() = File(Environment.getExternalStorageDirectory(), "Download/messenger")

    private val day  = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Reads the stored setting; called where logging starts in a new process. */
    fun init(ctx: Context) { enabled = LocationService.isLogEnabled(ctx) }

    fun app(text: String) = write("app", text)
    fun msg(text: String) = write("messages", text)
    fun geo(text: String) = write("geo", text)

    /** The newest file of [tag], or null when there is none. */
    fun findLatestFile(tag: String): File? =
        dir.listFiles { f -> f.name.startsWith("${tag}_") && f.name.endsWith(".log") }
            ?.maxByOrNull { it.name }

    @Synchronized private fun write(tag: String, text: String) {
        if (!enabled) return
        // A log that cannot be written (no storage access) is skipped; logging never breaks the caller.
        try {
            val now = Date()
            dir.mkdirs()
            File(dir, "${tag}_${day.format(now)}.log").appendText("${time.format(now)} $text\n")
        } catch (_: Exception) {}
    }
}
