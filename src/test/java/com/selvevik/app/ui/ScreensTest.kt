/*
 * Drives MainActivity's screens under Robolectric from start to end. The flows covered are setup
 * permissions, registration, profile restore, the chat list with search, a chat with pending sends
 * and read receipts, notifications, QR approval of a web session, and live events after a
 * rotation. Each test builds its state through the shared UiTest helpers (registerMe, Peer,
 * launch) and then polls the UI with until or settle, because answers from the in-process
 * MessengerServer arrive on background threads. Small private helpers read the chat adapter and
 * the last bubble, so expectations are written as plain lists of texts.
 */
package com.selvevik.app.ui

import android.Manifest.permission.*
import android.app.Activity
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvevik.app.R
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Issue 4: the screens MainActivity shows, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : UiTest() {

    /** What the setup screen requires: microphone, notifications, battery and overlay. */
    private fun grantSetup() {
        // The grants go through Robolectric's shadows rather than the setup buttons, so tests that
        // begin on the setup screen can go straight to continue or restore.
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }
    /**
     * This holds the adapter's whole list, pending items included, not only the laid-out children
     * that rows() reads.
     */
    private fun messages() = (v<RecyclerView>(R.id.recycler).adapter as MessageAdapter).currentList
    /**
     * This is the first text of each laid-out row, which on the chat list is the contact's name.
     */
    private fun names() = rows().map { it[0] }
    /**
     * The time label of the last laid-out bubble ends in ✓ or ✓✓ and may be a Spanned with a
     * colour span, which the receipt checks inspect.
     */
    private fun lastTime() = v<RecyclerView>(R.id.recycler).let { rv ->
        rv.getChildAt(rv.childCount - 1).findViewById<TextView>(R.id.time).text }
    private fun send(text: String) { v<EditText>(R.id.input).setText(text); v<android.view.View>(R.id.btn_send).performClick() }

    @Test fun setupAsksEachPermissionAndContinuesToRegister() {
        launch()
        assertTrue(screen() is SetupFragment)
        val cont = v<Button>(R.id.btn_continue)
        // Each of these five buttons raises a runtime permission request, and granting it must
        // turn the button's text into ✓.
        for ((btn, perm) in listOf(R.id.btn_mic to RECORD_AUDIO, R.id.btn_cam to CAMERA, R.id.btn_notif to POST_NOTIFICATIONS,
                R.id.btn_geo to ACCESS_FINE_LOCATION, R.id.btn_storage to READ_MEDIA_IMAGES)) {
            v<Button>(btn).performClick()
            assertTrue(perm in answerPermissions(grant = true))
            until { v<Button>(btn).text.toString() == "✓" }
        }
        // Continue stays disabled while battery and overlay are still missing; those two go
        // through Settings screens rather than permission dialogs.
        assertFalse(cont.isEnabled)
        v<Button>(R.id.btn_overlay).performClick()   // back from the overlay screen without granting it
        // The overlay settings screen is answered with RESULT_CANCELED, and the battery button
        // must still lack its ✓ afterwards.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null); settle(100)
        assertNotEquals("✓", v<Button>(R.id.btn_battery).text.toString())
        for ((btn, action) in listOf(R.id.btn_battery to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                R.id.btn_overlay to Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            v<Button>(btn).performClick()
            val screen = shadowOf(act).nextStartedActivityForResult.intent
            assertEquals(action, screen.action)
            // The overlay state is set in the shadow before the result is delivered, so the
            // button's check sees the permission as granted when the screen returns.
            if (btn == R.id.btn_overlay) ShadowSettings.setCanDrawOverlays(true)
            shadowOf(act).receiveResult(screen, Activity.RESULT_OK, null)
            until { v<Button>(btn).text.toString() == "✓" }
        }
        // Both continue and restore are expected to be enabled once all seven buttons show ✓.
        assertTrue(cont.isEnabled && v<Button>(R.id.btn_restore).isEnabled)
        cont.performClick()
        until { screen() is RegisterFragment }
    }

    @Test fun registerOpensChatListAndStartsConnectedService() {
        grantSetup(); Peer("Боб")
        LocationService.setLogEnabled(app, true)
        launch(); v<Button>(R.id.btn_continue).performClick()
        until { screen() is RegisterFragment }
        val nick = v<EditText>(R.id.et_nickname); val reg = v<Button>(R.id.btn_register)
        // Tapping register with an empty nickname must produce no toast.
        reg.performClick(); settle(300)
        assertNull(toast())
        // A Latin nickname is refused with a toast naming the reason, and so is the name the peer
        // already holds.
        for ((name, reason) in listOf("Alice" to "кириллические", "Боб" to "уже занято")) {
            nick.setText(name); reg.performClick()
            until { toast()?.contains(reason) == true }
        }
        nick.setText("Алиса"); reg.performClick()
        until { screen() is ChatListFragment }
        assertEquals("Алиса", KeyManager.getNickname(app))
        // MessengerService was asked to start; runService builds it from that start intent so its
        // socket connects, and the log enabled above records the connection.
        runService(MessengerService::class.java)
        until { AppLogger.findLatestFile("app")?.readText()?.contains("соединение установлено") == true }
    }

    @Test fun restoresProfileFromSetupDialog() {
        grantSetup(); val bob = Peer("Боб")
        launch()
        // A blank key is refused with a toast and the dialog is opened again; Боб's private key
        // then restores his device id and nickname.
        for (key in listOf(" ", bob.key)) {
            v<Button>(R.id.btn_restore).performClick()
            find(EditText::class.java, dialog().window!!.decorView)!!.setText(key)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (key == " ") until { toast() == "Вставьте приватный ключ" }
        }
        until { screen() is ChatListFragment }
        assertEquals(bob.id, me())
        assertEquals("Профиль восстановлен: Боб", toast())
    }

    @Test fun chatListShowsChatsFindsUsersAndOpensChat() {
        val bob = Peer("Боб"); val vera = Peer("Вера"); Peer("Гена")
        registerMe("Алиса")
        bob.send(me(), "Привет"); vera.send(me(), "Как дела?")
        launch()
        // Only the two peers who sent messages have chats; Гена has none and appears only through
        // search.
        until { rows().size == 2 }
        // Вера's chat comes first with her message as its preview, because she sent last; the
        // row's fourth text is its unread count.
        assertEquals(listOf("Вера", "Как дела?"), rows()[0].take(2))
        assertEquals("1", rows()[0][3])
        // Search matches regardless of case and also finds registered users who have no chat yet,
        // such as Гена.
        v<EditText>(R.id.search_input).setText("бо")
        until { names() == listOf("Боб") }
        v<EditText>(R.id.search_input).setText("гена")
        until { names() == listOf("Гена") }
        v<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        until { screen() is ChatFragment }
        assertEquals("Гена", act.supportActionBar!!.title.toString())
    }

    @Test fun chatShowsBubblesReportsReadAndSendsWithEcho() {
        val bob = Peer("Боб"); registerMe("Алиса")
        bob.send(me(), "Привет")
        launch()
        until { notifications().isNotEmpty() }          // the app's socket is up: it replayed the message
        until { rows().size == 1 }
        v<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        // The chat opens with Боб's single message, and its bubble has no ✓ because the message is
        // incoming.
        until { rows().size == 1 && messages().size == 1 }
        assertEquals("Привет", rows()[0][0])
        assertFalse(rows()[0][1].contains("✓"))
        // Opening the chat reports the message as delivered and read, and Боб's view of it on the
        // server shows both timestamps set.
        until { bob.messagesWith(me()).getJSONObject(0).let { !it.isNull("delivered_at") && !it.isNull("read_at") } }
        // Input made only of whitespace is not sent, so the list keeps one message.
        send("   ")
        settle(300)
        assertEquals(1, messages().size)
        send("Как дела")
        // The main looper runs one task at a time here instead of through until, so the pending
        // item can be seen before the server's answer replaces it.
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        while (messages().size < 2 && System.currentTimeMillis() < end) { main.runOneTask(); Thread.sleep(1) }
        assertTrue(messages().last().isPending)
        // A positive id shows the server accepted the send and the pending item was replaced.
        until { messages().last().id > 0 }
        settle(300)
        assertEquals(listOf("Привет", "Как дела"), messages().map { it.text })
        // The message is sent but not yet delivered, so the bubble's time ends with a single ✓.
        assertTrue(lastTime().endsWith(" ✓"))
        act.onBackPressedDispatcher.onBackPressed()   // neither delivered nor read: the list row has one ✓
        until { screen() is ChatListFragment && rows().singleOrNull()?.get(1) == "Как дела" }
        assertTrue(rows()[0][2].endsWith(" ✓"))
    }

    @Test fun liveMessagesNotificationsAndReceipts() {
        val bob = Peer("Боб"); registerMe("Алиса")
        bob.send(me(), "Привет")
        LocationService.setLogEnabled(app, true)
        launch()
        // This waits for the replayed Привет to raise a notification and list its chat before the
        // service starts.
        until { notifications().isNotEmpty() && rows().size == 1 }
        runService(MessengerService::class.java)      // its socket is the newest: it gets the events now
        until { AppLogger.findLatestFile("app")?.readText()?.contains("соединение установлено") == true }
        bob.send(me(), "Ты тут?")
        // The chat-list row's preview follows the live message.
        until { rows().singleOrNull()?.get(1) == "Ты тут?" }
        lateinit var n: Notification
        until { notifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Ты тут?" }?.also { n = it } != null }
        assertEquals("Боб", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        // The messages_v2 channel is expected to use the app's raw msg_notify sound.
        val channel = app.getSystemService(android.app.NotificationManager::class.java).getNotificationChannel("messages_v2")
        assertEquals("android.resource://com.selvevik.app/raw/msg_notify", channel.sound.toString())
        // The notification's tap intent is delivered to the running activity, which must open the
        // chat with Боб.
        newIntent(shadowOf(n.contentIntent).savedIntent)
        until { screen() is ChatFragment && messages().size == 2 }
        assertEquals("Боб", act.supportActionBar!!.title.toString())
        bob.send(me(), "Алло")
        until { messages().last().text == "Алло" }
        send("Да")
        // A positive id marks the send as confirmed, and that id is what Боб reports receipts for.
        until { messages().last().let { it.text == "Да" && it.id > 0 } }
        val id = messages().last().id
        bob.mark("/msg/delivered", id)
        // Once delivered, the label shows two ticks and carries no colour span on its first
        // character.
        until { lastTime().endsWith("✓✓") }
        assertTrue((lastTime() as? Spanned)?.getSpans(0, 1, ForegroundColorSpan::class.java).isNullOrEmpty())
        bob.mark("/msg/read", id)
        // Once read, a ForegroundColorSpan covers part of the time label.
        until { (lastTime() as? Spanned)?.getSpans(0, lastTime().length, ForegroundColorSpan::class.java)?.isNotEmpty() == true }
        launch(shadowOf(n.contentIntent).savedIntent)   // the same tap with the app's screen closed
        until { screen() is ChatFragment && messages().any { it.text == "Алло" } }
    }

    @Test fun qrScanApprovesWebSession() {
        registerMe("Алиса")
        launch()
        v<android.view.View>(R.id.fab_scan).performClick()
        val scan = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        assertNotNull(app.packageManager.resolveActivity(scan, 0))   // the scanner is declared
        // A pending web session is created on the server, and its id is returned as the scanned QR
        // text.
        val sid = ApiClient.post("/web/session", JSONObject()).getString("session_id")
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", sid))
        until { toast() == "Веб-сессия подтверждена!" }
        v<android.view.View>(R.id.fab_scan).performClick()   // approved already: the server no longer has it pending
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", sid))
        until { toast() == "Веб-сессия не подтверждена" }
    }

    @Test fun registeredStartOpensChatList() {
        val bob = Peer("Боб"); registerMe("Алиса")
        launch()
        until { screen() is ChatListFragment }
        recreate(); settle(1500)                         // a rotation: the new screen still gets live messages
        bob.send(me(), "Привет")
        until { names() == listOf("Боб") }
    }

    @Test fun chatEventsReplacePendingEchoDropDuplicatesAndOtherChats() {
        val bob = Peer("Боб"); registerMe("Алиса")
        bob.send(me(), "Привет")
        launch(); act.showChat(bob.id, "Боб")
        until { screen() is ChatFragment && messages().size == 1 }
        server.close()                                   // the sends stay pending
        // With the server closed, each send stays as a pending bubble.
        send("Б"); until { messages().size == 2 }
        send("Г"); until { messages().size == 3 }
        // The test calls the service's onNewMessage callback directly, as a pushed event would
        // arrive, and then settles so the chat screen applies it.
        fun event(id: Long, from: String, to: String, text: String, ts: Long = System.currentTimeMillis()) =
            MessengerService.onNewMessage!!(JSONObject().put("id", id).put("sender_id", from).put("receiver_id", to)
                .put("ciphertext", text).put("timestamp", ts)).also { settle(200) }
        event(7, me(), bob.id, "Г")                      // echo of "Г": takes the place of its pending item
        event(8, me(), bob.id, "Б", System.currentTimeMillis() + 60_000)  // too late to match: a new message
        event(9, bob.id, me(), "Ещё"); event(9, bob.id, me(), "Ещё")    // pushed twice: shown once
        event(10, "someone-else", me(), "чужое")   // another chat: not shown here
        // Traced: Привет stays. The pending Б remains pending because event 8 is a minute off.
        // Event 7 confirms Г. Event 8 adds a second Б. Event 9 adds Ещё once, and event 10 adds
        // nothing.
        assertEquals(listOf("Привет" to false, "Б" to true, "Г" to false, "Б" to false, "Ещё" to false), messages().map { it.text to it.isPending })
    }

    @Test fun searchFiltersByNameOrIdAndAddsOnlyNewUsers() {
        val bob = Peer("Боб"); val vera = Peer("Вера"); registerMe("Алиса")
        bob.send(me(), "1"); vera.send(me(), "2")
        launch()
        until { rows().size == 2 }
        val search = v<EditText>(R.id.search_input)
        // Uppercase ВЕ finds Вера, and the first six characters of Боб's id find him. боб yields
        // one row even though he is both a chat and a registered user. The user's own name yields
        // nothing, and an empty query restores both chats with the newest first.
        for ((q, expected) in listOf("ВЕ" to listOf("Вера"), bob.id.take(6) to listOf("Боб"),
                "боб" to listOf("Боб"), "алиса" to emptyList(), "" to listOf("Вера", "Боб"))) {
            search.setText(q)
            // The test uses a fixed wait rather than until, because the empty result for алиса
            // must still hold after the wait, not merely appear at some point.
            settle(1000)
            assertEquals(q, expected, names())
        }
    }
}
