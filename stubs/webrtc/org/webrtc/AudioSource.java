// Stand-in for org.webrtc.AudioSource (not the real library): the microphone source of an audio
// track, with the constraints it was made with; it records nothing.
package org.webrtc;

public class AudioSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }

    /** The stand-in holds no microphone, so there is nothing to free. */
    public void dispose() {}
}
