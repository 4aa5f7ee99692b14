// Stand-in for org.webrtc.EglBase (not the real library, whose native code cannot load on a JVM):
// an EGL holder whose context the codec factories, capture helper and renderers share.
package org.webrtc;

public class EglBase {
    /** The shared EGL context handed to codec factories, capture helpers and renderers. */
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
