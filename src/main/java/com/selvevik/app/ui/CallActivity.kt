/*
 * Shows one call's screen and keeps it in step with CallManager's single shared state. onCreate
 * reads the intent, gives CallManager's EGL context to both video renderers and installs a
 * listener whose callbacks move to the UI thread. render turns the current CallState into the
 * status text and button visibility, then calls showTracks, which moves renderer sinks only when a
 * track object has changed. CallManager holds one listener, so onDestroy clears it only while it
 * is still this screen's, and a newer screen keeps its own.
 */
package com.selvevik.app.ui

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.selvevik.app.call.CallManager
import com.selvevik.app.call.CallManager.CallState
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.databinding.ActivityCallBinding
import org.json.JSONObject
import org.webrtc.VideoTrack

/**
 * Экран звонка поверх CallManager. Extras: peer_id, peer_name, is_video, incoming.
 * An outgoing call is started here; an incoming one was already stored by CallManager.handleSignal
 * and is accepted or declined here. The screen closes when the call's state returns to IDLE.
 */
class CallActivity : AppCompatActivity() {

    companion object {
        /** MainActivity's incoming-call notification. */
        private const val NOTIF_ID_CALL = 1001
    }

    private lateinit var binding: ActivityCallBinding
    private lateinit var peerId: String
    /**
     * The tracks now feeding the two renderers, kept so that a changed track can be detached from
     * its renderer before the new one is attached.
     */
    private var shownRemote: VideoTrack? = null
    private var shownLocal: VideoTrack? = null

    // CallManager calls back from the WebSocket, WebRTC and main threads alike.
    private val listener = object : CallManager.CallListener {
        override fun onCallStateChanged(state: CallState) = runOnUiThread { render(state) }
        // The track argument is not used; showTracks reads CallManager.remoteVideoTrack again, so
        // the screen always shows the manager's current track.
        override fun onRemoteVideoTrack(track: VideoTrack) = runOnUiThread { showTracks() }
        override fun onCallError(msg: String) = runOnUiThread {
            Toast.makeText(this@CallActivity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without peer_id the screen finishes before any renderer or listener is set up.
        peerId = intent.getStringExtra("peer_id") ?: run { finish(); return }
        // The fallback name is the id cut to eight characters, e.g. "a1b2c3d4e5f6" shows
        // "a1b2c3d4".
        val peerName = intent.getStringExtra("peer_name") ?: peerId.take(8)
        val isVideo  = intent.getBooleanExtra("is_video", false)
        val incoming = intent.getBooleanExtra("incoming", false)
        binding.peerName.text = peerName

        // Both renderers must be initialized with this shared EGL context before showTracks
        // attaches any track to them.
        val egl = CallManager.init(this)
        binding.remoteVideo.init(egl.eglBaseContext, null)
        binding.localVideo.init(egl.eglBaseContext, null)
        binding.localVideo.setMirror(true)
        binding.localVideo.setZOrderMediaOverlay(true)
        // The listener is installed before startOutgoing, so the state changes caused by starting
        // the call reach render.
        CallManager.listener = listener

        binding.btnAccept.setOnClickListener { CallManager.acceptIncoming(this) }
        binding.btnDecline.setOnClickListener { decline() }
        binding.btnHangup.setOnClickListener { CallManager.endCall(this); finish() }
        binding.btnVideo.setOnClickListener {
            if (CallManager.isVideoCall) CallManager.disableVideoTrack() else CallManager.enableVideoTrack(this)
            // render runs right away, so the video button's label and the camera-switch button
            // change without waiting for a callback.
            render(CallManager.callState)
        }
        binding.btnSwitchCamera.setOnClickListener { CallManager.switchCamera(this) }

        // A recreated screen (e.g. after rotation) keeps the call it already started.
        if (!incoming && savedInstanceState == null) CallManager.startOutgoing(this, peerId, peerName, isVideo)
        // If the call has already ended, this first render sees IDLE and closes the screen at
        // once.
        render(CallManager.callState)
    }

    /** Tells the caller the call is rejected, then ends it here. */
    private fun decline() {
        // The reject signal goes out only when KeyManager returns a device id; endCall then runs
        // with notify = false in either case.
        KeyManager.getDeviceId(this)?.let { CallManager.sendSignal(this, it, peerId, "call_reject", JSONObject()) }
        CallManager.endCall(this, notify = false)
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ID_CALL)
        finish()
    }

    private fun render(state: CallState) {
        // Every state except INCOMING removes the ringing notification, so accepting, hanging up
        // or the call ending all clear it.
        if (state != CallState.INCOMING) getSystemService(NotificationManager::class.java).cancel(NOTIF_ID_CALL)
        if (state == CallState.IDLE) { finish(); return }
        val ringing = state == CallState.INCOMING
        binding.callState.text = when (state) {
            CallState.OUTGOING -> "Вызов…"
            CallState.INCOMING -> if (CallManager.isVideoCall) "Входящий видеозвонок" else "Входящий звонок"
            else               -> "Идёт звонок"
        }
        // INCOMING shows only accept and decline; OUTGOING and ACTIVE show hang-up instead, and
        // the video toggle appears only in ACTIVE.
        binding.btnAccept.visibility  = visibleIf(ringing)
        binding.btnDecline.visibility = visibleIf(ringing)
        binding.btnHangup.visibility  = visibleIf(!ringing)
        binding.btnVideo.visibility   = visibleIf(state == CallState.ACTIVE)
        binding.btnVideo.text = if (CallManager.isVideoCall) "Выключить видео" else "Включить видео"
        binding.btnSwitchCamera.visibility = visibleIf(!ringing && CallManager.isVideoCall)
        showTracks()
    }

    /** Renders the peer's video and, while video is on, our own camera. */
    private fun showTracks() {
        val remote = CallManager.remoteVideoTrack
        // The tracks are compared by identity, so repeated renders of the same track never add the
        // same sink twice.
        if (remote !== shownRemote) {
            shownRemote?.removeSink(binding.remoteVideo)
            remote?.addSink(binding.remoteVideo)
            shownRemote = remote
        }
        binding.remoteVideo.visibility = visibleIf(remote != null)
        // While video is off, local is null, so the old sink is removed and the local view is
        // hidden.
        val local = CallManager.localVideoTrack.takeIf { CallManager.isVideoCall }
        if (local !== shownLocal) {
            shownLocal?.removeSink(binding.localVideo)
            local?.addSink(binding.localVideo)
            shownLocal = local
        }
        binding.localVideo.visibility = visibleIf(local != null)
    }

    private fun visibleIf(shown: Boolean) = if (shown) View.VISIBLE else View.GONE

    override fun onDestroy() {
        super.onDestroy()
        shownRemote?.removeSink(binding.remoteVideo)
        shownLocal?.removeSink(binding.localVideo)
        binding.remoteVideo.release()
        binding.localVideo.release()
        // The listener is cleared only if it is still this screen's own, so a newer screen's
        // listener is left in place.
        if (CallManager.listener === listener) CallManager.listener = null
    }
}
