// Stand-in for org.webrtc.AudioTrack (not the real library): an audio track; it carries no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }
}
