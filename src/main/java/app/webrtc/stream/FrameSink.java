package app.webrtc.stream;

import org.webrtc.VideoSink;

/** Where a data-channel session's frames come from (the FrameBuffer). */
public interface FrameSink extends VideoSink {
}
