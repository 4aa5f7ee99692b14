// Stand-in for org.webrtc.Camera2Enumerator (not the real library): lists a back camera ("0") and a
// front camera ("1") and makes capturers for them; the capturers produce no frames.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

/**
 * Lists a fixed back camera "0" and front camera "1", unlike the real Camera2Enumerator, which
 * queries the device's cameras; its capturers tell their observer of start and stop but deliver no
 * frames, unlike real ones.
 */
public class Camera2Enumerator {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[] {BACK, FRONT}; }

    public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

    public boolean isBackFacing(String deviceName) { return BACK.equals(deviceName); }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return new Capturer(deviceName);
    }

    private final class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String deviceName) { this.deviceName = deviceName; }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override public void startCapture(int width, int height, int framerate) {
            if (observer == null) throw new IllegalStateException("Capturer not initialized");
            capturing = true;
            observer.onCapturerStarted(true);
        }

        @Override public void stopCapture() {
            if (!capturing) return;
            capturing = false;
            observer.onCapturerStopped();
        }

        @Override public void dispose() { stopCapture(); }

        @Override public boolean isScreencast() { return false; }

        @Override public void switchCamera(CameraSwitchHandler handler) {
            deviceName = isFrontFacing(deviceName) ? BACK : FRONT;
            if (handler != null) handler.onCameraSwitchDone(isFrontFacing(deviceName));
        }
    }
}
