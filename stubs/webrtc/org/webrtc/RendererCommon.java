// Stand-in for org.webrtc.RendererCommon (not the real library): names the renderer events a
// SurfaceViewRenderer reports; the stand-in renders no frames, so it reports none.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}
}
