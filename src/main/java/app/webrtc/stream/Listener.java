package app.webrtc.stream;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** Listens to the screen source: told when capture starts and stops, and given its frames. */
public interface Listener extends VideoSink {
    void start();
    void stop();

    @Override
    default void onFrame(VideoFrame frame) {
    }
}
