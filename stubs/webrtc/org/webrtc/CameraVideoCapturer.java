// Stand-in for org.webrtc.CameraVideoCapturer (not the real library): a camera capturer that can switch
// to the camera of the other facing.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the stand-in has no camera hardware, so it reports none. */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    /** Switches to the next camera of the other facing; the handler, if any, learns the new facing. */
    void switchCamera(CameraSwitchHandler handler);
}
