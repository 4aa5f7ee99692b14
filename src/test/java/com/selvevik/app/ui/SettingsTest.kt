/*
 * Exercises SettingsFragment for a registered user: the profile display and key copy, restoring
 * another profile, logout, saving location tracking through its permission steps, and viewing,
 * sharing and clearing logs. openSettings registers Алиса, launches MainActivity and picks the
 * settings menu item, so every test starts on that screen. Dialog buttons and list items are
 * pressed through helpers that settle the looper briefly afterwards, because the toasts and screen
 * changes they cause are posted rather than applied at once.
 */
package com.selvevik.app.ui

import android.Manifest.permission.*
import android.content.ClipboardManager
import android.content.DialogInterface.*
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.selvevik.app.R
import com.selvevik.app.crypto.KeyManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 5: the settings screen of a registered user, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : UiTest() {

    private fun openSettings() {
        registerMe("Алиса")
        launch()
        shadowOf(act).clickMenuItem(R.id.menu_settings)
        until { screen() is SettingsFragment }
    }
    private fun click(id: Int) = v<Button>(id).performClick()
    private fun pressDialog(which: Int) { dialog().getButton(which).performClick(); settle(100) }
    private fun restoreWith(key: String) {
        click(R.id.btn_restore_here)
        find(EditText::class.java, dialog().window!!.decorView)!!.setText(key)
        pressDialog(BUTTON_POSITIVE)
    }
    private fun chooseLog(index: Int) {
        click(R.id.btn_view_log)
        // The index picks a log from the list dialog; the toasts in the log test show that index 0
        // is the location log and index 2 the app log.
        dialog().listView.performItemClick(null, index, index.toLong()); settle(100)
    }

    @Test fun showsProfileAndCopiesKey() {
        openSettings()
        assertEquals("Алиса", v<TextView>(R.id.tv_nickname).text.toString())
        val key = KeyManager.getPrivateKey(app)!!
        assertEquals(key, v<TextView>(R.id.tv_private_key).text.toString())
        click(R.id.btn_copy_key)
        assertEquals(key, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun restoreHereTakesAnotherProfile() {
        val bob = Peer("Боб")
        openSettings()
        // An empty key only produces a toast.
        restoreWith("")
        assertEquals("Вставьте приватный ключ", toast())
        // Боб's key swaps the profile and returns to the chat list, with his id and nickname
        // stored.
        restoreWith(bob.key)
        until { screen() is ChatListFragment }
        assertEquals(bob.id, me())
        assertEquals("Боб", KeyManager.getNickname(app))
    }

    @Test fun logoutClearsKeysStopsTrackingAndShowsRegister() {
        openSettings()
        LocationService.setEnabled(app, true)
        // Logout asks for confirmation, and the positive button clears the keys, disables tracking
        // and stops both services.
        click(R.id.btn_logout)
        pressDialog(BUTTON_POSITIVE)
        until { screen() is RegisterFragment }
        assertFalse(KeyManager.isRegistered(app))
        assertNull(KeyManager.getPrivateKey(app))
        assertFalse(LocationService.isEnabled(app))
        // LocationService is stopped directly, while MessengerService receives a start intent
        // carrying ACTION_STOP; the sequence drains every queued start intent to find it.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == MessengerService.ACTION_STOP })
    }

    @Test fun savesTrackingAfterAskingLocationAndLogsFixes() {
        openSettings()
        val interval = v<EditText>(R.id.et_location_interval)
        val tracking = v<SwitchCompat>(R.id.switch_location)
        assertEquals("5", interval.text.toString())
        interval.setText("90"); v<SwitchCompat>(R.id.switch_log).isChecked = true
        tracking.isChecked = true
        click(R.id.btn_save_settings)
        // Saving with tracking switched on asks for fine location; refusing it turns the switch
        // back off and leaves tracking disabled.
        assertTrue(ACCESS_FINE_LOCATION in answerPermissions(grant = false))
        until { toast() == "Разрешение на геолокацию не выдано" }
        assertFalse(tracking.isChecked || LocationService.isEnabled(app))
        tracking.isChecked = true
        click(R.id.btn_save_settings)
        answerPermissions(grant = true)
        // After fine location is granted, a dialog titled Геолокация в фоне appears, and
        // confirming it requests ACCESS_BACKGROUND_LOCATION.
        until { dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() == "Геолокация в фоне" }
        pressDialog(BUTTON_POSITIVE)
        assertTrue(ACCESS_BACKGROUND_LOCATION in answerPermissions(grant = true))
        until { LocationService.isEnabled(app) }
        // The 90 entered earlier is saved and shown as 60.
        assertEquals("60", interval.text.toString())
        assertEquals(60, LocationService.getInterval(app))
        runService(LocationService::class.java)
        // A GPS fix is fed to the shadow LocationManager, and with the log switch on, the geo log
        // records its coordinates.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.93; longitude = 30.31; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        until { AppLogger.findLatestFile("geo")?.readText()?.contains("59.93, 30.31") == true }
    }

    @Test fun logsShowLastLinesShareAndClear() {
        openSettings()
        // Before logging is enabled, the location log is reported as empty or missing.
        chooseLog(0)
        assertTrue(toast()!!.startsWith("Лог «📍 Геолокация» пуст или не найден"))
        v<SwitchCompat>(R.id.switch_log).isChecked = true
        click(R.id.btn_save_settings)
        // This writes 100 lines, numbered 0 to 99, to the app log.
        repeat(100) { AppLogger.app("строка $it") }
        click(R.id.btn_view_log)
        assertEquals(3, dialog().listView.adapter.count)
        dialog().listView.performItemClick(null, 2, 2); settle(100)
        val shown = dialog().findViewById<TextView>(android.R.id.message)!!.text.lines()
        // The viewer keeps the last 80 lines: 100 − 80 = 20, so it shows строка 20 through строка
        // 99.
        assertEquals(80, shown.size)
        assertTrue(shown.first().endsWith("строка 20") && shown.last().endsWith("строка 99"))
        // The neutral button shares the log through a chooser whose inner intent has a stream URI
        // under the app's FileProvider authority.
        pressDialog(BUTTON_NEUTRAL)
        val chooser = shadowOf(act).nextStartedActivity
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("com.selvevik.app.provider", stream.authority)
        chooseLog(2)
        // The negative button clears the app log and deletes its file, so choosing it again gives
        // the empty-log toast.
        pressDialog(BUTTON_NEGATIVE)
        assertEquals("Лог очищен", toast())
        assertNull(AppLogger.findLatestFile("app"))
        chooseLog(2)
        assertTrue(toast()!!.startsWith("Лог «⚙️ Приложение» пуст или не найден"))
    }
}
