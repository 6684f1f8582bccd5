package app.webrtc.stream;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** A sink that reports the first frame it is given, once. */
public abstract class FrameEventListener implements VideoSink {
    public boolean firstFrameSeen;

    public abstract void onFirstFrameAvailable();

    @Override
    public void onFrame(VideoFrame frame) {
        if (!firstFrameSeen) {
            firstFrameSeen = true;
            onFirstFrameAvailable();
        }
    }
}
