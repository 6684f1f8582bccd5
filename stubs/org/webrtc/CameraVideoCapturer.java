// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a camera capturer. The camera is a device and is not rebuilt: it starts and stops and reports
// so, and gives no frames.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer implements VideoCapturer {
    final String deviceName;
    CapturerObserver observer;
    boolean capturing;

    CameraVideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
