// Stand-in for org.webrtc.PeerConnectionFactory (not the real library, whose native code cannot load
// on a JVM): makes peer connections, sources and tracks. Each factory has one signaling thread on which
// its peer connections deliver every observer callback, as the real library does.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    private static Context applicationContext;

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) { this.applicationContext = applicationContext; }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }

    /**
     * This stub only stores the context; the real initialize also loads the native library and
     * applies options such as the internal tracer, which is ignored here.
     */
    public static void initialize(InitializationOptions options) { applicationContext = options.applicationContext; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private DefaultVideoEncoderFactory encoderFactory;
        private DefaultVideoDecoderFactory decoderFactory;

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        /**
         * The encoder and decoder factories set on this builder are ignored in this stub.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (applicationContext == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private PeerConnectionFactory() {}

    /**
     * The configuration is ignored here, unlike the real factory, which applies it to the
     * connection.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer, signalingThread);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(constraints); }

    /**
     * The source is ignored here; the real track is bound to it.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
