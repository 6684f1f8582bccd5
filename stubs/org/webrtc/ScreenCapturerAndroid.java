// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// the screen capturer. The device's screen (a MediaProjection virtual display) is not rebuilt:
// each start or format change delivers one frame of the asked size, a plain mid-grey, to the
// observer, on the main thread as display frames arrive.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

public class ScreenCapturerAndroid implements VideoCapturer {
    final Intent permission;
    final MediaProjection.Callback callback;
    CapturerObserver observer;
    boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        permission = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        observer.onCapturerStarted(true);
        deliver(width, height);
    }

    void deliver(final int width, final int height) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!capturing)
                return;
            JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
            fill(buffer.y, (byte) 128);
            fill(buffer.u, (byte) 128);
            fill(buffer.v, (byte) 128);
            VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
            observer.onFrameCaptured(frame);
            frame.release();
        });
    }

    static void fill(ByteBuffer plane, byte value) {
        while (plane.hasRemaining())
            plane.put(value);
        plane.rewind();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (capturing)
            deliver(width, height);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
