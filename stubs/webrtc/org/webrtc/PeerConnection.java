// Stand-in for org.webrtc.PeerConnection (not the real library, whose native code cannot load on a
// JVM). It negotiates Unified Plan SDP text that lists one media section per transceiver, with the
// direction and track id of what each side sends; it reports the tracks the remote SDP sends
// (onAddTrack), gathers one host candidate once a local description is set, and reports ICE connected
// once both descriptions are set. It carries no media. Every callback runs on the factory's signaling
// thread, and none runs after close() returns.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED }
    public enum IceGatheringState { GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) { this.uri = uri; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;

            Builder(String uri) { this.uri = uri; }

            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** One media section: what this side sends on it, and what the remote side sends. */
    private static final class Transceiver {
        final String mid;
        final String kind;
        MediaStreamTrack sender;
        String streamId;
        RtpReceiver receiver;
        boolean remoteSends;

        Transceiver(String mid, String kind) {
            this.mid = mid;
            this.kind = kind;
        }
    }

    /** A media section read from SDP text. */
    private static final class Section {
        String kind, mid, direction = "sendrecv", streamId = "", trackId = "";
    }

    private final Observer observer;
    private final Executor signalingThread;
    private final List<Transceiver> transceivers = new ArrayList<>();
    private final long sessionId = Math.abs(new java.util.Random().nextLong() % 1_000_000_000L);
    private int version;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean gathered;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer, Executor signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /** Sends the track on a transceiver of its kind that sends nothing yet, or on a new one. */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        Transceiver t = null;
        for (Transceiver x : transceivers) if (x.sender == null && x.kind.equals(track.kind())) { t = x; break; }
        if (t == null) transceivers.add(t = new Transceiver(String.valueOf(transceivers.size()), track.kind()));
        t.sender = track;
        t.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(false))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(true)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER)) {
                sdpObserver.onSetFailure("SetLocalDescription: wrong state for " + sdp.type);
                return;
            }
            localDescription = sdp;
            signalingState = offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
            observer.onSignalingChange(signalingState);
            sdpObserver.onSetSuccess();
            afterDescription();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            List<Section> sections = parse(sdp.description);
            if (sections == null) { sdpObserver.onSetFailure("SetRemoteDescription: failed to parse SDP"); return; }
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure("SetRemoteDescription: wrong state for " + sdp.type);
                return;
            }
            List<RtpReceiver> added = new ArrayList<>();
            List<MediaStream> streams = new ArrayList<>();
            for (Section s : sections) {
                Transceiver t = find(s.mid);
                if (t == null) transceivers.add(t = new Transceiver(s.mid, s.kind));
                boolean sends = s.direction.equals("sendrecv") || s.direction.equals("sendonly");
                if (sends && !t.remoteSends) {
                    if (t.receiver == null) {
                        t.receiver = new RtpReceiver(t.kind.equals("video") ? new VideoTrack(s.trackId) : new AudioTrack(s.trackId));
                    }
                    MediaStream stream = new MediaStream(s.streamId);
                    if (t.receiver.track() instanceof VideoTrack) stream.videoTracks.add((VideoTrack) t.receiver.track());
                    else stream.audioTracks.add((AudioTrack) t.receiver.track());
                    added.add(t.receiver);
                    streams.add(stream);
                }
                t.remoteSends = sends;
            }
            remoteDescription = sdp;
            signalingState = offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
            observer.onSignalingChange(signalingState);
            for (int i = 0; i < added.size(); i++) observer.onAddTrack(added.get(i), new MediaStream[] {streams.get(i)});
            sdpObserver.onSetSuccess();
            afterDescription();
        });
    }

    /** A remote candidate is taken only once the remote description is set, as the real library does. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null;
    }

    public synchronized void close() { closed = true; }

    public void dispose() { close(); }

    private void afterDescription() {
        if (!gathered && localDescription != null) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            String mid = transceivers.isEmpty() ? "0" : transceivers.get(0).mid;
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        if (!connected && localDescription != null && remoteDescription != null) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /**
     * Runs the task on the signaling thread unless the connection is closed by then. The task holds
     * this connection's lock, so close() from another thread waits for it, as the real close() waits
     * for the signaling thread: no callback runs after close() returns.
     */
    private void post(Runnable task) {
        signalingThread.execute(() -> {
            synchronized (this) { if (!closed) task.run(); }
        });
    }

    private Transceiver find(String mid) {
        for (Transceiver t : transceivers) if (t.mid.equals(mid)) return t;
        return null;
    }

    /** An offer lists every transceiver; an answer lists those of the remote offer, in its order. */
    private String describe(boolean answer) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<Transceiver> listed = new ArrayList<>();
        if (answer) for (Section s : parse(remoteDescription.description)) listed.add(find(s.mid));
        else listed.addAll(transceivers);
        for (Transceiver t : listed) {
            boolean send = t.sender != null, recv = !answer || t.remoteSends;
            String direction = send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
            sb.append("m=").append(t.kind).append(t.kind.equals("video") ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111").append("\r\n");
            sb.append("a=mid:").append(t.mid).append("\r\n").append("a=").append(direction).append("\r\n");
            if (send) sb.append("a=msid:").append(t.streamId).append(' ').append(t.sender.id()).append("\r\n");
        }
        return sb.toString();
    }

    /** The media sections of SDP text, or null when it is not SDP or a section lacks its kind or mid. */
    private static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(s = new Section());
                s.kind = line.substring(2).split(" ")[0];
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                s.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                s.streamId = ids[0];
                s.trackId = ids.length > 1 ? ids[1] : ids[0];
            }
        }
        for (Section x : sections) if (x.mid == null || !(x.kind.equals("audio") || x.kind.equals("video"))) return null;
        return sections;
    }
}
