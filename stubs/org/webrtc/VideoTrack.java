// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a video track passes each frame to its sinks; a disabled one passes black frames of that size.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack implements VideoSink {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink))
            sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** A frame from the track's source, or from the other side of a connection. */
    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame passed = enabled ? frame
                : new VideoFrame(JavaI420Buffer.black(frame.getBuffer().getWidth(), frame.getBuffer().getHeight()),
                        frame.getRotation(), frame.getTimestampNs());
        for (VideoSink sink : sinks)
            sink.onFrame(passed);
    }
}
