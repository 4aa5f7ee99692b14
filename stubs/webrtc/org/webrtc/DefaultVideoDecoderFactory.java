// Stand-in for org.webrtc.DefaultVideoDecoderFactory (not the real library): the decoder choice handed
// to PeerConnectionFactory; the stand-in carries no media, so it decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    private final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) { this.sharedContext = sharedContext; }
}
