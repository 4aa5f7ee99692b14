// Stand-in for org.webrtc.MediaStream (not the real library): the tracks the peer sends under one stream id.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) { this.id = id; }

    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
