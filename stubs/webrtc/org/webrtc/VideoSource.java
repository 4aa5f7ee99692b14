// Stand-in for org.webrtc.VideoSource (not the real library): the source a capturer feeds; it knows
// whether its capturer is running, and carries no frames.
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    private boolean capturing;

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public void dispose() { capturing = false; }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { capturing = success; }
            @Override public void onCapturerStopped() { capturing = false; }
        };
    }
}
