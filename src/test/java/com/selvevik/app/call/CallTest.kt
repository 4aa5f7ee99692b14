/*
 * Robolectric tests of CallManager and CallActivity against an in-process MessengerServer. Before
 * each test the app registers as "Алиса", and a second key pair registers as "Боб" and opens its
 * own event socket, whose events are queued. Bob's side is scripted: bobSends posts signed
 * signals, bobGets waits for the next call event, and sdp builds minimal offers and answers. The
 * app is driven through its activities and the main looper, with until polling for states, and a
 * few tests call CallManager.handleSignal directly through signal. Each test ends by ending the
 * call, clearing the listener and closing the socket and the server.
 */
package com.selvevik.app.call

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.selvevik.app.R
import com.selvevik.app.call.CallManager.CallState
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import com.selvevik.app.data.Repository
import com.selvevik.app.ui.CallActivity
import com.selvevik.app.ui.MainActivity
import com.selvevik.app.ui.MessengerService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.MessengerServer

/** Calls between the app ("Алиса") and a second device ("Боб") driven by hand over the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * These are getters, so every access reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val audioMode get() = app.getSystemService(AudioManager::class.java).mode
    private lateinit var server: MessengerServer
    private lateinit var alice: String
    private val bob = KeyManager.generateInMemory()
    private val bobEvents = LinkedBlockingQueue<JSONObject>()
    private lateinit var bobWs: WebSocket

    @Before fun start() {
        server = MessengerServer.start(); ApiClient.baseUrl = server.url()
        KeyManager.clearAll(app)
        // register returns null on success, and the app's device id is read back only after that.
        assertNull(Repository.register(app, "Алиса")); alice = KeyManager.getDeviceId(app)!!
        // Bob registers directly with the server, signing his device id, public key and nickname
        // joined in that order.
        ApiClient.post("/device/register", JSONObject().put("device_id", bob.deviceId).put("public_key", bob.pubKeyB64)
            .put("nickname", "Боб").put("signature", KeyManager.signWithRaw(bob.privKeyB64, bob.deviceId + bob.pubKeyB64 + "Боб")))
        bobWs = ApiClient.http.newWebSocket(Request.Builder().url(ApiClient.wsUrl("/ws?device_id=${bob.deviceId}")).build(),
            object : WebSocketListener() {
                // The server sends no open event, so a synthetic one is queued to let bobGets wait
                // until the socket is up.
                override fun onOpen(ws: WebSocket, response: Response) { bobEvents.add(JSONObject().put("kind", "open").put("payload", JSONObject())) }
                override fun onMessage(ws: WebSocket, text: String) { bobEvents.add(JSONObject(text)) } })
        bobGets("open")   // the server drops signals to a device with no socket
    }

    /**
     * Ending the call first resets the shared CallManager state before the next test begins.
     */
    @After fun stop() { CallManager.endCall(app, notify = false); CallManager.listener = null; bobWs.cancel(); server.close() }

    // ── the second device ──
    private fun bobSends(kind: String, data: JSONObject = JSONObject()) = ApiClient.post("/call/signal", JSONObject()
        .put("from_id", bob.deviceId).put("to_id", alice).put("kind", kind).put("payload", data).put("from_nickname", "Боб")
        .put("signature", KeyManager.signWithRaw(bob.privKeyB64, bob.deviceId + alice + kind)))

    /** The data of the next call event Bob gets, which must be [kind] (ICE candidates and message events are passed over). */
    private fun bobGets(kind: String): JSONObject {
        while (true) {
            val e = bobEvents.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $kind")
            // Events that are not call events, such as ice_candidate and message events, are
            // skipped. Any other call_ event fails the assertion, so an unexpected call signal is
            // never passed over silently.
            if (e.getString("kind") != kind && !e.getString("kind").startsWith("call_")) continue
            assertEquals(kind, e.getString("kind"))
            // Call events carry the signal under payload.data. Events such as message_delivered
            // have no data, so the payload itself is returned.
            return e.getJSONObject("payload").let { it.optJSONObject("data") ?: it }
        }
    }

    /** Bob's SDP: one section per kind, each sending Bob's track. */
    private fun sdp(vararg kinds: String) = "v=0\r\n" + kinds.withIndex()
        .joinToString("") { (i, k) -> "m=$k 9 UDP/TLS/RTP/SAVPF 0\r\na=mid:$i\r\na=sendrecv\r\na=msid:bob $k$i\r\n" }
    /**
     * video is true only when a video section is asked for. For example, offer("audio", "video")
     * yields two m-lines with mids 0 and 1 and video=true.
     */
    private fun offer(vararg kinds: String) = JSONObject().put("sdp", sdp(*kinds)).put("video", "video" in kinds)
    private fun answer(vararg kinds: String) = JSONObject().put("sdp", sdp(*kinds))
    /** A signal as the app's socket hands it to CallManager. */
    private fun signal(kind: String, data: JSONObject, from: String = bob.deviceId) =
        CallManager.handleSignal(app, kind, JSONObject().put("from_id", from).put("from_nickname", "Боб").put("data", data))

    // ── the app ──
    private fun until(check: () -> Boolean) {
        // Runs up to 200 rounds 25 ms apart, about 5 seconds in all, idling the main looper each
        // round so posted UI work runs before the check.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return; Thread.sleep(25) }
        fail("timed out")
    }

    /** Starts the app; Bob's message, replayed when the app's socket opens, comes back as delivered. */
    private fun startApp(): MainActivity {
        // The controller is kept so a later step can pause, stop and destroy the main screen.
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Getting the delivery receipt back proves the app's socket is connected before any call
        // signal is sent.
        bobSendsMessage()
        bobGets("message_delivered")
        return mainScreen.get()
    }
    private lateinit var mainScreen: ActivityController<MainActivity>
    private fun bobSendsMessage() = ApiClient.post("/msg/send", JSONObject().put("sender_id", bob.deviceId).put("receiver_id", alice)
        .put("ciphertext", "привет").put("signature", KeyManager.signWithRaw(bob.privKeyB64, bob.deviceId + alice + "привет")))

    private fun open(intent: Intent) = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    private fun callBob(video: Boolean = false) = open(Intent(app, CallActivity::class.java)
        .putExtra("peer_id", bob.deviceId).putExtra("peer_name", "Боб").putExtra("is_video", video).putExtra("incoming", false))

    /** Bob calls; returns the call screen the app opens. */
    private fun bobCalls(vararg kinds: String): CallActivity {
        // Clearing first makes until wait for the activity this offer starts, not an older one.
        shadowOf(app).clearNextStartedActivities()
        bobSends("call_offer", offer(*kinds))
        var started: Intent? = null
        // An incoming offer makes the app start the call screen itself, and the test then builds
        // an activity from that intent.
        until { started = shadowOf(app).nextStartedActivity; started != null }
        return open(started!!)
    }

    private fun CallActivity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun CallActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun CallActivity.stateText() = findViewById<TextView>(R.id.call_state).text.toString()
    /**
     * Both must hold: CallManager is ACTIVE and the screen's text has caught up.
     */
    private fun active(call: CallActivity) = until { CallManager.callState == CallState.ACTIVE && call.stateText() == "Идёт звонок" }

    @Test fun callButtonCallsPeerAndAnsweredCallGoesActive() {
        val main = startApp()
        main.showChat(bob.deviceId, "Боб"); shadowOf(Looper.getMainLooper()).idle()
        // The chat menu's call item starts CallActivity, and nextStartedActivity is the intent it
        // built.
        shadowOf(main).clickMenuItem(R.id.menu_call)
        val call = open(shadowOf(app).nextStartedActivity)
        assertEquals("Боб", call.findViewById<TextView>(R.id.peer_name).text.toString())
        assertEquals(listOf(CallState.OUTGOING, "Вызов…"), listOf(CallManager.callState, call.stateText()))
        val offer = bobGets("call_offer")
        // The offer carries the caller's registered nickname and video false for a voice call.
        assertEquals(listOf(false, "Алиса"), listOf(offer.getBoolean("video"), offer.getString("from_nickname")))
        assertTrue(offer.getString("sdp").contains("m=audio"))
        bobSends("call_answer", answer("audio"))
        active(call)
        // An active call puts audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode)
    }

    @Test fun incomingCallRingsAndGoesActiveOnAccept() {
        startApp()
        val call = bobCalls("audio", "video")
        assertNotNull(nm.getNotificationChannel("calls"))
        // The ringing notification is posted under id 1001 and must be gone once the call is
        // accepted.
        assertNotNull(shadowOf(nm).getNotification(1001))
        assertEquals("Входящий видеозвонок", call.stateText())
        // A ringing call shows accept and decline but not hangup, and its text reflects the video
        // offer.
        assertTrue(call.shows(R.id.btn_accept) && call.shows(R.id.btn_decline) && !call.shows(R.id.btn_hangup))
        call.click(R.id.btn_accept)
        // Accepting a video offer answers with a video section.
        assertTrue(bobGets("call_answer").getString("sdp").contains("m=video"))
        active(call)
        assertNull(shadowOf(nm).getNotification(1001))
        assertTrue(call.shows(R.id.remote_video) && call.shows(R.id.local_video) && call.shows(R.id.btn_hangup))
        call.click(R.id.btn_hangup); bobGets("call_hangup")
        // The app's screen closed, its service connected: Bob's next call still rings.
        mainScreen.pause().stop().destroy()
        // MessengerService keeps the app's socket without the activity; startCommand gets flags 0
        // and start id 1.
        val service = Robolectric.buildService(MessengerService::class.java).create().startCommand(0, 1)
        // The delivery receipt again confirms that the service's socket is connected before Bob
        // calls.
        bobSendsMessage(); bobGets("message_delivered")
        val ringing = bobCalls("audio")
        // With no main screen alive, the new call screen must still stay open and ring.
        assertEquals(listOf(false, CallState.INCOMING), listOf(ringing.isFinishing, CallManager.callState))
        ringing.click(R.id.btn_accept); bobGets("call_answer")
        service.destroy()
    }

    @Test fun declineClosesTheCallerScreenAndOfferDuringCallIsAnsweredBusy() {
        startApp()
        val outgoing = callBob()
        bobGets("call_offer")
        bobSends("call_offer", offer("audio"))
        // An offer that arrives while a call is outgoing is refused as busy, and the outgoing call
        // is left as it was.
        assertEquals("busy", bobGets("call_reject").getString("reason"))
        assertEquals(CallState.OUTGOING, CallManager.callState)
        // A reject with no reason from the callee ends the outgoing call and closes its screen.
        bobSends("call_reject")
        until { outgoing.isFinishing }
        assertEquals(CallState.IDLE, CallManager.callState)

        val incoming = bobCalls("audio")
        incoming.click(R.id.btn_decline)
        bobGets("call_reject")
        assertTrue(incoming.isFinishing)
        // Declining also removes the ringing notification.
        assertNull(shadowOf(nm).getNotification(1001))
        assertEquals(CallState.IDLE, CallManager.callState)
    }

    @Test fun hangUpFromEitherSideEndsTheCallAndRestoresAudio() {
        startApp()
        var call = bobCalls("audio")
        call.click(R.id.btn_accept); bobGets("call_answer"); active(call)
        call.click(R.id.btn_hangup)
        bobGets("call_hangup")
        assertTrue(call.isFinishing)
        // A local hangup sends call_hangup, closes the screen and restores normal audio mode.
        assertEquals(listOf(CallState.IDLE, AudioManager.MODE_NORMAL), listOf(CallManager.callState, audioMode))

        call = bobCalls("audio")
        call.click(R.id.btn_accept); bobGets("call_answer"); active(call)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode)
        // The same cleanup has to happen when the hangup comes from Bob.
        bobSends("call_hangup")
        until { call.isFinishing }
        assertEquals(listOf(CallState.IDLE, AudioManager.MODE_NORMAL), listOf(CallManager.callState, audioMode))
    }

    @Test fun videoOnRenegotiatesOffDisablesAndSwitchFlipsTheCamera() {
        startApp()
        val call = callBob()
        bobGets("call_offer"); bobSends("call_answer", answer("audio")); active(call)
        // A voice call starts with no local preview and no camera switch button.
        assertFalse(call.shows(R.id.local_video) || call.shows(R.id.btn_switch_camera))
        // Turning video on sends a new offer flagged renegotiate within the same call.
        call.click(R.id.btn_video)
        val offer = bobGets("call_offer")
        assertTrue(offer.getBoolean("renegotiate") && offer.getString("sdp").contains("m=video"))
        bobSends("call_answer", answer("audio", "video"))
        until { call.shows(R.id.remote_video) }
        // Once Bob answers with a video section, both video views show and the call stays ACTIVE
        // throughout.
        assertTrue(call.shows(R.id.local_video))
        assertEquals(CallState.ACTIVE, CallManager.callState)

        call.click(R.id.btn_switch_camera)
        // One switch leaves the front camera.
        assertFalse(CallManager.isFrontCamera)
        call.click(R.id.btn_video)
        // Turning video off hides the preview and clears isVideoCall, but the local track is kept.
        assertFalse(CallManager.isVideoCall || call.shows(R.id.local_video))
        assertNotNull(CallManager.localVideoTrack)
        call.click(R.id.btn_hangup)                      // the camera's capture thread ends with the call
        until { Thread.getAllStackTraces().keys.none { it.name == "CaptureThread" } }
    }

    @Test fun renegotiationIsTakenOnlyFromThePeerOfAnActiveCall() {
        // CallManager is initialised with no activity, so only its own state is checked here.
        CallManager.init(app)
        // A renegotiate offer while IDLE is dropped: it does not ring and is not kept as the
        // pending offer.
        signal("call_offer", offer("audio", "video").put("renegotiate", true))
        assertEquals(listOf(CallState.IDLE, null), listOf(CallManager.callState, CallManager.pendingOffer))

        CallManager.startOutgoing(app, bob.deviceId, "Боб", false)
        bobGets("call_offer")
        signal("call_answer", answer("audio"))
        until { CallManager.callState == CallState.ACTIVE }
        // Renegotiation from a device other than the current peer is ignored, so video stays off.
        signal("call_offer", offer("audio", "video").put("renegotiate", true), from = KeyManager.generateInMemory().deviceId)
        assertFalse(CallManager.isVideoCall)
        // From Bob the same offer is answered directly, without ringing, and the call turns to
        // video while staying ACTIVE.
        signal("call_offer", offer("audio", "video").put("renegotiate", true))
        assertTrue(bobGets("call_answer").getString("sdp").contains("m=video"))
        until { CallManager.remoteVideoTrack != null }
        assertEquals(listOf(CallState.ACTIVE, true), listOf(CallManager.callState, CallManager.isVideoCall))
    }

    @Test fun onlyThePeerIsHeardAndItsCandidatesWaitForItsAnswer() {
        CallManager.init(app)
        CallManager.startOutgoing(app, bob.deviceId, "Боб", false)
        bobGets("call_offer")
        // Reads the private pendingIceCandidates list by reflection, keeping a live reference to
        // it so its size can be checked as signals arrive.
        val pending = CallManager::class.java.getDeclaredField("pendingIceCandidates").apply { isAccessible = true }.get(null) as List<*>
        // A host candidate on the first m-line, mid 0.
        val candidate = JSONObject().put("candidate", JSONObject().put("candidate", "candidate:1 1 udp 1 10.0.0.2 9 typ host")
            .put("sdpMid", "0").put("sdpMLineIndex", 0))
        val other = KeyManager.generateInMemory().deviceId
        signal("ice_candidate", candidate, from = other)
        signal("call_answer", answer("audio"), from = other)
        signal("call_hangup", JSONObject(), from = other)
        // The pause gives any asynchronous handling time to act before the check that nothing
        // changed.
        Thread.sleep(200)
        // The stranger's candidate, answer and hangup leave the call OUTGOING to Bob, with nothing
        // queued.
        assertEquals(listOf(CallState.OUTGOING, bob.deviceId, 0), listOf(CallManager.callState, CallManager.peerId, pending.size))

        signal("ice_candidate", candidate)
        // A candidate from Bob that arrives before his answer is queued.
        assertEquals(1, pending.size)
        signal("call_answer", answer("audio"))
        until { CallManager.callState == CallState.ACTIVE }
        // Applying Bob's answer empties the queue.
        assertEquals(0, pending.size)
    }
}
