package app.webrtc.stream.core;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

/** Passes the screen capturer's start, stop and frames to the screen source's observers. */
public class CaptureObserver implements CapturerObserver {
    public final ScreenSource source;

    public CaptureObserver(ScreenSource source) {
        this.source = source;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        if (success)
            source.startAll();
    }

    @Override
    public void onCapturerStopped() {
        source.stopAll();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        source.deliver(frame);
    }
}
