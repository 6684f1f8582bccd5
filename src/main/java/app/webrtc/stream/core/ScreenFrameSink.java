package app.webrtc.stream.core;

import app.webrtc.stream.Listener;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/** Feeds the captured screen into the video source behind the "screen" track. */
public class ScreenFrameSink implements Listener {
    public final CapturerObserver observer;

    public ScreenFrameSink(VideoSource source) {
        observer = source.getCapturerObserver();
    }

    @Override
    public void start() {
        observer.onCapturerStarted(true);
    }

    @Override
    public void stop() {
        observer.onCapturerStopped();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        observer.onFrameCaptured(frame);
    }
}
