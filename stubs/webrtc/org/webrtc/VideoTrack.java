// Stand-in for org.webrtc.VideoTrack (not the real library): a video track and the sinks it renders
// into; it carries no frames.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) { super(id, "video"); }

    public synchronized void addSink(VideoSink sink) { sinks.add(sink); }

    public synchronized void removeSink(VideoSink sink) { sinks.remove(sink); }
}
