/*
 * Robolectric tests drive MessengerMobilePlugin's commands as the web page would, by reflection
 * with JSON argument strings, and drive the Android side with broadcasts, hand-started services
 * and direct Connection callbacks. Results are read back from the shadow TelecomManager,
 * AudioManager and NotificationManager, from the messenger_push preferences and from the shared
 * TelecomHelper and CallRegistry state. ring() is the usual first step: it reports call c1 and
 * runs the ring service, whose notification 9003 assertRingStopped later expects gone. One test
 * also runs the local MessengerServer, so that a rejected call's signal can be seen arriving on
 * the caller's WebSocket.
 */
package com.selvevik.mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import calls.CallRegistry
import calls.TelecomConnection
import calls.TelecomHelper
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import server.MessengerServer

/** Issue 9's jobs, driven as Tauri (JSON invokes) and Android (Telecom, broadcasts, services) would. */
@RunWith(RobolectricTestRunner::class)
class TelecomCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * The broadcast and boot tests read pending_call_action, pending_from_user_id and fcm_token
     * from this preference file.
     */
    private val push get() = app.getSharedPreferences("messenger_push", Context.MODE_PRIVATE)
    /**
     * Built on first use from an activity taken through its full setup, then reused by every
     * command in the same test.
     */
    private val plugin by lazy { MessengerMobilePlugin(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) }

    @Before
    fun setUp() {
        // TelecomHelper's tracked connections and account handle are shared state, so they are
        // cleared and each test starts with no c1 or o1 and no registered handle.
        TelecomHelper.connections.clear()
        TelecomHelper.phoneAccountHandle = null
        // The shadow TelecomManager then accepts every incoming and outgoing call request rather
        // than refusing or holding it.
        telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL)
    }

    /**
     * The command must be a public method taking exactly one Invoke, so a misspelled name fails
     * with NoSuchMethodException; idle runs whatever the command posted to the main looper, and
     * the Invoke must then resolve within 5000 ms.
     */
    private fun call(command: String, args: String = "{}"): JSObject {
        val invoke = Invoke(args)
        MessengerMobilePlugin::class.java.getMethod(command, Invoke::class.java).invoke(plugin, invoke)
        idle()
        assertTrue(invoke.await(5000))
        return invoke.data()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An incoming call reported by the page, shown by Telecom; the ring service is running. */
    private fun ring(): TelecomConnection {
        val args = """{"callId":"c1","fromUserId":"u1","callerName":"Анна","sdp":"v=0","avatarUrl":"a.png"}"""
        assertTrue(call("reportIncomingCall", args).getBoolean("reported"))
        // The connection is stored under the reported callId, so a report that registered nothing
        // fails here with a NullPointerException.
        val connection = TelecomHelper.connections["c1"]!!
        // Called directly, as Telecom does for a self-managed call; the ring service start checked
        // next follows from it.
        connection.onShowIncomingCallUi()
        val started = shadowOf(app).nextStartedService
        assertEquals(IncomingCallRingService::class.java.name, started.component!!.className)
        // Robolectric only records startService, so the service is created and given its start
        // command by hand; that run is what posts notification 9003.
        Robolectric.buildService(IncomingCallRingService::class.java, started).create().startCommand(0, 1)
        return connection
    }

    private fun assertRingStopped() {
        // nextStoppedService takes the oldest recorded stop, so each use of this helper needs one
        // more stop of the ring service.
        assertEquals(IncomingCallRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(notifications).getNotification(9003))
    }

    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        // Every extra is a string; idle lets the receiver's main-looper work finish before the
        // caller asserts.
        val intent = Intent(action).setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        idle()
    }

    @Test
    fun setupTelecomRegistersSelfManagedAccount() {
        assertTrue(call("setupTelecom").getBoolean("ready"))
        // single() fails unless exactly one account was registered.
        val account = telecom.allPhoneAccounts.single()
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        assertEquals(MessengerConnectionService::class.java.name, account.accountHandle.componentName.className)
        assertEquals(account.accountHandle, TelecomHelper.phoneAccountHandle)
    }

    @Test
    fun reportIncomingCallRingsTracksAndNotifies() {
        val connection = ring()
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("Анна", connection.callerDisplayName)
        assertEquals("u1", connection.fromUserId)
        assertEquals("v=0", connection.sdp)
        val shown = shadowOf(notifications).getNotification(9003)
        assertEquals("messenger_calls_v2", shown.channelId)
        assertEquals("Анна", shown.extras.getString(Notification.EXTRA_TITLE))
        val service = Robolectric.buildService(IncomingCallRingService::class.java).create().get()
        // A second instance with a null intent is used only to check what onStartCommand returns.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))   // not brought back after a kill
    }

    @Test
    fun startTelecomOutgoingCallDialsOnceTelecomIsSetUp() {
        val args = """{"callId":"o1","peerUserId":"u2","displayName":"Борис"}"""
        assertTrue(call("startTelecomOutgoingCall", args).getBoolean("started"))
        assertEquals(TelecomHelper.phoneAccountHandle, telecom.lastOutgoingCall.phoneAccount)
        val connection = TelecomHelper.connections.getValue("o1")
        assertTrue(connection.outgoing)
        assertEquals("Борис", connection.displayName)
        assertEquals(Connection.STATE_DIALING, connection.state)

        // With the handle cleared after the plugin exists, the dial must report false, and the
        // outgoing-call count staying at 1 shows no second call reached Telecom.
        TelecomHelper.phoneAccountHandle = null
        assertFalse(call("startTelecomOutgoingCall", args).getBoolean("started"))
        assertEquals(1, telecom.allOutgoingCalls.size)
    }

    @Test
    fun setTelecomCallActiveActivatesAndRunsCallService() {
        val connection = ring()
        call("setTelecomCallActive", """{"callId":"c1"}""")
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertRingStopped()
        assertEquals("c1", CallRegistry.acceptedCallId)
        val started = shadowOf(app).nextStartedService
        assertEquals(MessengerCallForegroundService::class.java.name, started.component!!.className)
        assertEquals("Анна", started.getStringExtra("title"))
        // Started by hand again, since only a running service has a foreground notification to
        // inspect.
        val service = Robolectric.buildService(MessengerCallForegroundService::class.java, started).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("messenger_calls_v2", ongoing.channelId)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // An id with no connection still stops the ring and is still recorded as accepted; ending
        // it leaves the shared accepted id null again.
        call("setTelecomCallActive", """{"callId":"unknown"}""")
        assertRingStopped()
        assertEquals("unknown", CallRegistry.acceptedCallId)
        call("endTelecomCall", """{"callId":"unknown"}""")
        assertNull(CallRegistry.acceptedCallId)
    }

    @Test
    fun mutedSpeakerStopAlertAndEnd() {
        val connection = ring()
        // AudioManager.setCommunicationDevice takes only a device from
        // getAvailableCommunicationDevices, so the speaker is listed first.
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        call("setTelecomMuted", """{"callId":"c1","muted":true}""")
        assertTrue(audio.isMicrophoneMute)
        call("setTelecomSpeaker", """{"callId":"c1","speaker":true}""")
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(speaker, audio.communicationDevice)
        call("stopIncomingCallAlert", """{"callId":"c1"}""")
        assertRingStopped()
        call("endTelecomCall", """{"callId":"c1"}""")
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        // Ending removes the connection from TelecomHelper as well as disconnecting it.
        assertNull(TelecomHelper.connections["c1"])
    }

    @Test
    fun notificationRejectStopsRingingAndTellsCaller() {
        // The finally block shuts the local server down even when an assertion fails.
        val server = MessengerServer.start()
        try {
            ApiClient.baseUrl = server.url()
            // The server takes only Cyrillic nicknames, and each registration signs device id,
            // public key and nickname joined, the same string MessengerServer.register verifies.
            val (me, myKey) = KeyManager.generateAndSave(app, "Вера")
            register(me, myKey, "Вера", KeyManager.signString(app, me + myKey + "Вера"))
            val caller = KeyManager.generateInMemory()
            register(caller.deviceId, caller.pubKeyB64, "Анна",
                KeyManager.signWithRaw(caller.privKeyB64, caller.deviceId + caller.pubKeyB64 + "Анна"))
            val opened = CountDownLatch(1)
            val events = LinkedBlockingQueue<String>()
            // Listening as the caller's device: the server pushes a signal only to a socket
            // already open under the target id, so the latch waits for it before the call rings.
            ApiClient.http.newWebSocket(Request.Builder().url(ApiClient.wsUrl("/ws?device_id=${caller.deviceId}")).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
                    override fun onMessage(webSocket: WebSocket, text: String) { events.add(text) }
                })
            assertTrue(opened.await(5, TimeUnit.SECONDS))
            ring()
            // A pending accept is stored first so the test can see the reject clear it.
            push.edit().putString("pending_call_action", "com.selvevik.mobile.CALL_ACCEPT").apply()

            // from_user_id picks who receives the call_reject signal, here the caller's socket.
            broadcast("com.selvevik.mobile.CALL_REJECT", "call_id" to "c1", "from_user_id" to caller.deviceId)
            assertRingStopped()
            assertNull(push.getString("pending_call_action", null))
            // poll gives null after 5 seconds with no message, and !! then fails the test.
            val signal = JSONObject(events.poll(5, TimeUnit.SECONDS)!!)
            assertEquals("call_reject", signal.getString("kind"))
            // The server copies from_id from the signed request, so it shows the signal went out
            // as this device; the call id comes back under payload.data.
            assertEquals(me, signal.getJSONObject("payload").getString("from_id"))
            assertEquals("c1", signal.getJSONObject("payload").getJSONObject("data").getString("call_id"))
        } finally {
            server.close()
        }
    }

    private fun register(id: String, key: String, nickname: String, signature: String) {
        // The response is not checked; a failed registration shows up later as no event on the
        // socket.
        ApiClient.post("/device/register", JSONObject().put("device_id", id).put("public_key", key)
            .put("nickname", nickname).put("signature", signature))
    }

    @Test
    fun notificationDismissAndAcceptOpenTheCallInThePlugin() {
        ring()
        // A value left from before, which a dismiss must neither overwrite nor remove.
        push.edit().putString("pending_call_action", "earlier").apply()
        broadcast("com.selvevik.mobile.CALL_DISMISS", "call_id" to "c1")
        assertRingStopped()
        assertEquals("earlier", push.getString("pending_call_action", null))

        broadcast("com.selvevik.mobile.CALL_ACCEPT", "call_id" to "c1", "from_user_id" to "u1", "caller_name" to "Анна")
        assertEquals("com.selvevik.mobile.CALL_ACCEPT", push.getString("pending_call_action", null))
        assertEquals("u1", push.getString("pending_from_user_id", null))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("c1", opened.getStringExtra("call_id"))
        // The opened intent is handed to the plugin as the activity would receive it, and the
        // plugin turns it into a call_action event.
        plugin.onNewIntent(opened)
        val event = plugin.events.last()
        assertEquals("call_action", event.getString("event"))
        assertEquals("Анна", event.getJSONObject("data").getString("caller_name"))
    }

    @Test
    fun bootRefreshesChannelsAccountAndToken() {
        // No command has run and the lazy plugin is not built, so the channel, account and token
        // all come from the boot broadcast.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNotNull(notifications.getNotificationChannel("messenger_calls_v2"))
        assertEquals(TelecomHelper.phoneAccountHandle, telecom.allPhoneAccounts.single().accountHandle)
        // Only checks that some token was stored; its value is not compared.
        assertTrue(push.getString("fcm_token", "")!!.isNotEmpty())
    }

    @Test
    fun prepareWebrtcAudioSetsUpCallAudio() {
        // Starting muted makes the assertFalse below show that the command unmutes the microphone.
        audio.isMicrophoneMute = true
        assertTrue(call("prepareWebrtcAudio").getBoolean("prepared"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertFalse(audio.isMicrophoneMute)
    }
}
