// Stand-in for org.webrtc.MediaStreamTrack (not the real library): a track's id, kind and enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    String id() { return id; }

    String kind() { return kind; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
