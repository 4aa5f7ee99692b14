// Stand-in for org.webrtc.SurfaceTextureHelper (not the real library): owns the named capture thread
// a capturer's frames arrive on, until dispose(), and the shared EGL context a capturer draws with; the
// stand-in captures no frames, so nothing runs on the thread.
package org.webrtc;

import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.thread = new HandlerThread(threadName);
        this.sharedContext = sharedContext;
        thread.start();
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() { thread.quitSafely(); }
}
