/*
 * Runs one one-to-one audio or video call over WebRTC, with all state held in a single shared
 * object. init must run first to create the EGL context and peer-connection factory. startOutgoing
 * then builds a peer connection, attaches local media and sends an offer. An incoming call_offer
 * passed to handleSignal is parked in pendingOffer until acceptIncoming applies it and answers.
 * Every outgoing message goes through sendSignal and every incoming one through handleSignal; ICE
 * candidates that arrive before a remote description is applied are buffered and drained
 * afterwards, and endCall resets everything to IDLE.
 */
package com.selvevik.app.call

import android.content.Context
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Singleton that owns the WebRTC state for a call.
 */
object CallManager {

    /**
     * Created once by init and kept across calls; every source, track and peer connection below
     * comes from it, so calls that need it do nothing useful until init has run.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Rebuilt for each call by buildPeerConnection and closed and nulled by endCall; methods that
     * need it return early while it is null.
     */
    private var peerConnection: PeerConnection? = null
    /**
     * Shared GL context used by the codec factories and capture threads; readable from outside so
     * renderers can share it, but assigned only by init.
     */
    var eglBase: EglBase? = null
        private set

    /**
     * Last remote video track reported by onAddStream or onAddTrack; cleared by endCall.
     */
    var remoteVideoTrack: VideoTrack? = null
    /**
     * These capture-pipeline objects are kept only so endCall can stop and dispose them.
     */
    private var activeCapturer: org.webrtc.VideoCapturer? = null
    private var localStream: MediaStream? = null
    private var localAudioSource: org.webrtc.AudioSource? = null
    private var localVideoSource: org.webrtc.VideoSource? = null
    private var textureHelper: SurfaceTextureHelper? = null
    var localVideoTrack: VideoTrack? = null
    var peerId: String? = null
    var peerName: String? = null
    /**
     * Set from startOutgoing's argument or the offer's video flag, and toggled by enableVideoTrack
     * and disableVideoTrack.
     */
    var isVideoCall: Boolean = false
    /**
     * Flipped by switchCamera and reset to front by endCall; read only when a new capturer is
     * created.
     */
    var isFrontCamera: Boolean = true

    /**
     * Transitions: IDLE to OUTGOING (startOutgoing) or INCOMING (call_offer while idle), then
     * ACTIVE (answer sent, answer applied or ICE connected), then IDLE (endCall).
     */
    enum class CallState { IDLE, OUTGOING, INCOMING, ACTIVE }

    var callState: CallState = CallState.IDLE
    /**
     * This is the data object of the call_offer; acceptIncoming reads its sdp and video fields.
     */
    var pendingOffer: JSONObject? = null  // held for incoming accept
    /**
     * False from the moment a new remote description is requested until its set callback runs;
     * while false, incoming ICE candidates are queued instead of added.
     */
    private var remoteDescriptionSet = false
    /**
     * Also serves as the lock guarding the check-and-add in handleSignal and the copy-and-clear in
     * drainPendingIceCandidates.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()

    /**
     * Methods are invoked from inside WebRTC observer callbacks as well as from the caller's
     * thread.
     */
    interface CallListener {
        fun onCallStateChanged(state: CallState)
        fun onRemoteVideoTrack(track: VideoTrack)
        fun onCallError(msg: String)
    }

    var listener: CallListener? = null

    // Init once per process
    fun init(ctx: Context): EglBase {
        // Both null checks make repeat calls reuse the same EglBase and factory.
        if (eglBase == null) {
            eglBase = EglBase.create()
        }
        // The EGL context must exist before the factory, since the encoder and decoder factories
        // take its eglBaseContext.
        if (factory == null) {
            // An UnsatisfiedLinkError from the explicit load is swallowed so initialization
            // continues.
            try { System.loadLibrary("jingle_peerconnection_so") } catch (_: UnsatisfiedLinkError) {}
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(
                    org.webrtc.DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
                )
                .setVideoDecoderFactory(
                    org.webrtc.DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
                )
                .createPeerConnectionFactory()
        }
        return eglBase!!
    }

    // ── Outgoing call ─────────────────────────────────────────────────────────

    /** Enable a video track mid-call. */
    fun enableVideoTrack(ctx: Context) {
        // With no peer connection there is nothing to add a track to, so this only works during a
        // call.
        val pc = peerConnection ?: return
        // A track already exists from an earlier enable, so turning it back on needs no
        // renegotiation.
        if (localVideoTrack != null) {
            localVideoTrack?.setEnabled(true)
            isVideoCall = true
            return
        }
        // No video track yet: capture + add to running PC → renegotiate
        val capturer = createCameraCapturer(ctx, isFrontCamera) ?: return
        activeCapturer = capturer
        // Same capture setup as addLocalMedia: frames arrive on a SurfaceTextureHelper thread
        // bound to the shared EGL context.
        val videoSource = factory?.createVideoSource(capturer.isScreencast)?.also { localVideoSource = it } ?: return
        val helper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext).also { textureHelper = it }
        capturer.initialize(helper, ctx, videoSource.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        localVideoTrack = factory?.createVideoTrack("video0", videoSource)
        localVideoTrack?.let { pc.addTrack(it, listOf("local")); isVideoCall = true }
        // Adding a track changes the session, so a new offer with renegotiate=true is sent; the
        // peer's handleSignal answers it without ringing, and that answer returns through the
        // call_answer branch.
        pc.createOffer(createObserver { offer ->
            pc.setLocalDescription(setObserver(), offer)
            val fromId = KeyManager.getDeviceId(ctx) ?: return@createObserver
            sendSignal(ctx, fromId, peerId!!, "call_offer", JSONObject().apply {
                put("sdp", offer.description); put("video", true); put("renegotiate", true)
                put("from_nickname", KeyManager.getNickname(ctx) ?: "")
            })
        }, MediaConstraints())
    }

    /** Disable video track without stopping the call. */
    fun disableVideoTrack() {
        // The track stays attached and the capturer keeps running, so enableVideoTrack can
        // re-enable it later without a new offer.
        localVideoTrack?.setEnabled(false)
        isVideoCall = false
    }

    /**
     * Fields are set before the peer connection exists because its ICE callback reads peerId, and
     * local tracks are added before createOffer so the offer describes them.
     */
    fun startOutgoing(ctx: Context, toId: String, toName: String, isVideo: Boolean) {
        callState = CallState.OUTGOING
        peerId = toId
        peerName = toName
        isVideoCall = isVideo
        // Reset so candidates the callee sends before its answer is applied are queued.
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        listener?.onCallStateChanged(callState)
        buildPeerConnection(ctx)
        addLocalMedia(ctx, isVideo)
        createOffer(ctx, toId)
    }

    // ── Incoming call ─────────────────────────────────────────────────────────

    fun acceptIncoming(ctx: Context) {
        // Video is decided by the caller's offer; with no pending offer the call is audio only.
        isVideoCall = pendingOffer?.optBoolean("video", false) ?: false
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        // peerId and pendingOffer come from the idle branch of handleSignal's call_offer handling.
        buildPeerConnection(ctx)

        val sdp = pendingOffer?.optString("sdp")
        // Returning here leaves the new peer connection built and callState unchanged.
        if (sdp.isNullOrEmpty()) {
            android.util.Log.e("CallManager", "acceptIncoming: pendingOffer has no SDP")
            return
        }

        // Local media is added only after the offer is applied, so under unified plan addTrack can
        // reuse the transceivers that the remote offer created.
        peerConnection?.setRemoteDescription(setObserver {
            // Remote description set — now safe to drain any buffered ICE candidates
            remoteDescriptionSet = true
            addLocalMedia(ctx, isVideoCall)
            drainPendingIceCandidates()

            // The answer is created inside the set callback because it can only be generated once
            // the remote offer is in place.
            peerConnection?.createAnswer(createObserver { answer ->
                peerConnection?.setLocalDescription(setObserver(), answer)
                val fromId = KeyManager.getDeviceId(ctx) ?: return@createObserver
                sendSignal(ctx, fromId, peerId!!, "call_answer", JSONObject().apply {
                    put("sdp", answer.description)
                    put("video", isVideoCall)
                })
                // Optimistic transition to ACTIVE once the answer is sent
                android.util.Log.d("CallManager", "answer sent → ACTIVE")
                // ACTIVE is set before ICE connects; the ICE observer then sees ACTIVE and does
                // not notify a second time.
                callState = CallState.ACTIVE
                listener?.onCallStateChanged(CallState.ACTIVE)
            }, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * Entry point for every received signal; payload carries from_id, from_nickname and a data
     * object with the message body.
     */
    fun handleSignal(ctx: Context, kind: String, payload: JSONObject) {
        val fromId = payload.optString("from_id")
        // A missing data object becomes empty, so the reads below fall back to an empty sdp and
        // false flags.
        val data   = payload.optJSONObject("data") ?: JSONObject()

        when (kind) {
            "call_offer" -> {
                val sdp       = data.optString("sdp")
                val renegotiate = data.optBoolean("renegotiate", false)

                // Branch order matters. Example: an offer with renegotiate=true from the current
                // peer while ACTIVE takes the second branch, while the same offer during OUTGOING
                // is dropped by the first and never treated as a new call.
                when {
                    renegotiate && (callState != CallState.ACTIVE || fromId != peerId) -> {
                        // Stale renegotiation offer, or one from outside the active call
                        return
                    }
                    renegotiate && callState == CallState.ACTIVE -> {
                        // Mid-call renegotiation (e.g. remote enabled video)
                        isVideoCall = data.optBoolean("video", isVideoCall)
                        // Cleared so candidates for the renegotiated session are queued until the
                        // new offer is applied.
                        remoteDescriptionSet = false
                        peerConnection?.setRemoteDescription(setObserver {
                            remoteDescriptionSet = true
                            drainPendingIceCandidates()
                            peerConnection?.createAnswer(createObserver { answer ->
                                peerConnection?.setLocalDescription(setObserver(), answer)
                                val myId = KeyManager.getDeviceId(ctx) ?: return@createObserver
                                sendSignal(ctx, myId, fromId, "call_answer", JSONObject().apply {
                                    put("sdp", answer.description); put("video", isVideoCall)
                                })
                                // Re-announces the unchanged state so the listener can refresh,
                                // for instance to show video.
                                listener?.onCallStateChanged(callState)
                            }, MediaConstraints())
                        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
                    }
                    // Covers OUTGOING, INCOMING and ACTIVE; the current call's state is not
                    // touched.
                    callState != CallState.IDLE -> {
                        // Already in a call — reject with busy
                        val myIdForBusy = KeyManager.getDeviceId(ctx) ?: return
                        sendSignal(ctx, myIdForBusy, fromId, "call_reject", JSONObject().put("reason", "busy"))
                    }
                    else -> {
                        // Only records the offer; no peer connection is built until
                        // acceptIncoming.
                        peerId       = fromId
                        isVideoCall  = data.optBoolean("video", false)
                        pendingOffer = data
                        callState    = CallState.INCOMING
                        // from_nickname arrives in the signal envelope, not in data
                        payload.optString("from_nickname").ifEmpty { null }?.let { peerName = it }
                        listener?.onCallStateChanged(callState)
                    }
                }
            }
            "call_answer" -> {
                // Answers from anyone but the current peer are ignored; with no call peerId is
                // null and optString yields a string, so those are dropped too.
                if (fromId != peerId) return
                val sdp = data.optString("sdp")
                // Handles both the first answer to startOutgoing and answers to enableVideoTrack
                // renegotiations; the ACTIVE check below avoids a repeat notification in the
                // latter case.
                remoteDescriptionSet = false
                peerConnection?.setRemoteDescription(setObserver {
                    // Answer applied — remote description is ready
                    remoteDescriptionSet = true
                    drainPendingIceCandidates()
                    // Optimistic transition to ACTIVE once the answer is applied
                    android.util.Log.d("CallManager", "call_answer applied → ACTIVE")
                    if (callState != CallState.ACTIVE) {
                        callState = CallState.ACTIVE
                        listener?.onCallStateChanged(CallState.ACTIVE)
                    }
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "ice_candidate" -> {
                if (fromId != peerId) return
                // Missing fields fall back to empty strings and an sdpMLineIndex of 0.
                val cand = data.optJSONObject("candidate") ?: return
                val ice  = IceCandidate(
                    cand.optString("sdpMid"),
                    cand.optInt("sdpMLineIndex"),
                    cand.optString("candidate")
                )
                // Buffer ICE candidates until the remote description is set. The lock keeps a
                // candidate from slipping in after drainPendingIceCandidates emptied the buffer.
                val buffered = synchronized(pendingIceCandidates) { !remoteDescriptionSet && pendingIceCandidates.add(ice) }
                if (!buffered) peerConnection?.addIceCandidate(ice)
            }
            "call_hangup", "call_reject" -> {
                // Tears down without sending a hangup back, then reports IDLE, since endCall
                // itself never calls the listener.
                if (fromId != peerId) return
                endCall(ctx, notify = false)
                listener?.onCallStateChanged(CallState.IDLE)
            }
        }
    }

    /**
     * Copies and clears under the lock, then adds outside it. Callers set remoteDescriptionSet to
     * true first, so no candidate can be queued after the copy.
     */
    private fun drainPendingIceCandidates() {
        val pc = peerConnection ?: return
        synchronized(pendingIceCandidates) { pendingIceCandidates.toList().also { pendingIceCandidates.clear() } }
            .forEach { pc.addIceCandidate(it) }
    }

    /**
     * Every resource is null-checked, so calling it when already idle only resets fields and audio
     * routing; notify=false skips the hangup message.
     */
    fun endCall(ctx: Context, notify: Boolean = true) {
        if (notify && peerId != null) {
            // With no device id the hangup is still sent, with an empty sender.
            val fromId = KeyManager.getDeviceId(ctx) ?: ""
            sendSignal(ctx, fromId, peerId!!, "call_hangup", JSONObject())
        }
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        // Any exception from stopCapture is ignored so the remaining teardown still runs.
        try { activeCapturer?.stopCapture() } catch (_: Exception) {}
        activeCapturer?.dispose()
        activeCapturer = null
        localVideoSource?.dispose(); localVideoSource = null
        localAudioSource?.dispose(); localAudioSource = null
        textureHelper?.dispose();    textureHelper    = null
        localStream?.dispose()
        localStream    = null
        localVideoTrack  = null
        remoteVideoTrack = null
        isVideoCall      = false
        // Reset so the next call starts on the front camera.
        isFrontCamera    = true
        remoteDescriptionSet = false
        pendingIceCandidates.clear()
        callState    = CallState.IDLE
        peerId       = null
        peerName     = null
        pendingOffer = null
        // Always restore normal audio routing
        val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        // Undoes the MODE_IN_COMMUNICATION set by addLocalMedia.
        am.mode            = android.media.AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = false
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun buildPeerConnection(ctx: Context) {
        // Two public STUN servers let each side learn its public address for ICE candidates.
        val iceServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
        )
        // Unified plan matches the per-track addTrack calls; MAXBUNDLE and REQUIRE carry all media
        // and RTCP over one transport.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics       = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy       = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy      = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        peerConnection = factory?.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each locally gathered candidate is sent to the peer as soon as it appears,
                // rather than waiting for gathering to finish.
                val fromId = KeyManager.getDeviceId(ctx) ?: return
                sendSignal(ctx, fromId, peerId!!, "ice_candidate", JSONObject().apply {
                    put("candidate", JSONObject().apply {
                        put("candidate", candidate.sdp)
                        put("sdpMid",           candidate.sdpMid)
                        put("sdpMLineIndex",    candidate.sdpMLineIndex)
                    })
                })
            }
            override fun onIceCandidatesRemoved(arr: Array<out IceCandidate>?) {}
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            // CONNECTED or COMPLETED marks the call ACTIVE if the SDP callbacks have not already
            // done so; DISCONNECTED or FAILED ends it locally without a hangup message.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                android.util.Log.d("CallManager", "ICE: $state")
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> {
                        if (callState != CallState.ACTIVE) {
                            callState = CallState.ACTIVE
                            listener?.onCallStateChanged(CallState.ACTIVE)
                        }
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED,
                    PeerConnection.IceConnectionState.FAILED -> {
                        endCall(ctx, notify = false)
                        listener?.onCallStateChanged(CallState.IDLE)
                    }
                    else -> {}
                }
            }
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            // Both this legacy stream callback and onAddTrack report video, so the listener may
            // receive the same remote track more than once.
            override fun onAddStream(stream: MediaStream?) {
                stream?.audioTracks?.forEach { it.setEnabled(true) }
                stream?.videoTracks?.firstOrNull()?.let {
                    remoteVideoTrack = it
                    listener?.onRemoteVideoTrack(it)
                }
            }
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(dc: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, streams: Array<out org.webrtc.MediaStream>?) {
                // Remote audio tracks are only enabled; video tracks are stored and handed to the
                // listener for rendering.
                when (val track = receiver?.track()) {
                    is org.webrtc.VideoTrack -> { remoteVideoTrack = track; listener?.onRemoteVideoTrack(track) }
                    is org.webrtc.AudioTrack -> track.setEnabled(true)
                    else -> {}
                }
            }
        })
    }

    private fun addLocalMedia(ctx: Context, video: Boolean) {
        // Audio is always added; video only when requested.
        val pc = peerConnection ?: return
        // Route audio through the voice communication mode for in-call audio.
        val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        // Puts the device in voice-call audio mode; endCall restores MODE_NORMAL.
        am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION

        // Each mandatory key switches on the named audio processing step for the microphone
        // source.
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        // Sources are stored in fields so endCall can dispose them.
        val audioSource = factory?.createAudioSource(audioConstraints)?.also { localAudioSource = it } ?: return
        val audioTrack  = factory?.createAudioTrack("audio0", audioSource) ?: return
        audioTrack.setEnabled(true)
        // The shared stream id "local" groups the audio and video tracks into one stream on the
        // remote side.
        pc.addTrack(audioTrack, listOf("local"))

        if (video) {
            // If no camera can be opened, video is skipped and the audio track added above
            // remains.
            val capturer = createCameraCapturer(ctx, isFrontCamera) ?: return
            activeCapturer = capturer
            val videoSource = factory?.createVideoSource(capturer.isScreencast)?.also { localVideoSource = it } ?: return
            val helper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext).also { textureHelper = it }
            capturer.initialize(helper, ctx, videoSource.capturerObserver)
            // Requests 1280x720 at 30 fps; the camera capturer picks the closest format it
            // supports.
            capturer.startCapture(1280, 720, 30)
            localVideoTrack = factory?.createVideoTrack("video0", videoSource)
            localVideoTrack?.let { pc.addTrack(it, listOf("local")) }
        }
    }

    private fun createOffer(ctx: Context, toId: String) {
        val pc     = peerConnection ?: return
        // With no device id no offer is sent and the call stays OUTGOING.
        val fromId = KeyManager.getDeviceId(ctx) ?: return
        val myNick = KeyManager.getNickname(ctx) ?: ""
        pc.createOffer(createObserver { offer ->
            pc.setLocalDescription(setObserver(), offer)
            sendSignal(ctx, fromId, toId, "call_offer", JSONObject().apply {
                put("sdp",           offer.description)
                put("video",         isVideoCall)
                put("from_nickname", myNick)
            })
        }, MediaConstraints())
    }

    /** Switch between front and rear camera mid-call. */
    fun switchCamera(ctx: Context) {
        // Only camera capturers can switch; with no active capturer the facing flag is left
        // unchanged.
        val capturer = activeCapturer as? CameraVideoCapturer ?: return
        isFrontCamera = !isFrontCamera
        // No completion handler is given, so isFrontCamera is flipped before the switch is
        // confirmed.
        capturer.switchCamera(null)
    }

    fun sendSignal(ctx: Context, fromId: String, toId: String, kind: String, data: JSONObject) {
        val myNick    = KeyManager.getNickname(ctx) ?: ""
        // The signed string is the bare concatenation of sender, recipient and kind; for example
        // ids "a" and "b" with kind "call_hangup" give "abcall_hangup".
        val sigPayload = "${fromId}${toId}${kind}"
        val sig       = KeyManager.signString(ctx, sigPayload)   // sign before handing off to the worker thread
        // Each signal is posted on its own new thread, so sends run concurrently and their arrival
        // order is not fixed; exceptions from the post are dropped.
        Thread {
            try {
                ApiClient.post("/call/signal", JSONObject().apply {
                    put("from_id",      fromId)
                    put("to_id",        toId)
                    put("kind",         kind)
                    put("payload",      data)
                    put("from_nickname", myNick)
                    put("signature",    sig)          // signature over (fromId+toId+kind)
                })
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Example: front=true on a device with one rear and one front camera tries the front first,
     * then the rear; with no cameras it returns null.
     */
    private fun createCameraCapturer(ctx: Context, front: Boolean): org.webrtc.VideoCapturer? {
        val enumerator = Camera2Enumerator(ctx)
        val names = enumerator.deviceNames
        // Try preferred facing first, then fall back to any available camera
        val preferred = names.filter {
            if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it)
        }
        val fallback = names.filter {
            !(if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it))
        }
        return (preferred + fallback).firstNotNullOfOrNull {
            // A camera that fails to open is skipped, and the null events handler means no camera
            // events are reported.
            try { enumerator.createCapturer(it, null) } catch (_: Exception) { null }
        }
    }

    /**
     * Observer for setting descriptions: onSuccess runs only once the description is applied;
     * failures are just logged, so the continuation never runs.
     */
    private fun setObserver(onSuccess: () -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(p: SessionDescription) {}
        override fun onSetSuccess()               { onSuccess() }
        override fun onCreateFailure(e: String?)  { android.util.Log.e("CallManager", "SDP create failure (unexpected): $e") }
        override fun onSetFailure(e: String?)     { android.util.Log.e("CallManager", "SDP set failure: $e") }
    }

    /**
     * Observer for creating offers and answers: cb receives the generated description, and a
     * create failure is logged with nothing further done.
     */
    private fun createObserver(cb: (SessionDescription) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(p: SessionDescription) { cb(p) }
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) { android.util.Log.e("CallManager", "SDP create failure: $e") }
        override fun onSetFailure(e: String?)    { android.util.Log.e("CallManager", "SDP set failure (unexpected): $e") }
    }
}
