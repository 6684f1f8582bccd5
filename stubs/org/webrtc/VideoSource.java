// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a capturer's frames reach every track made from the source.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final boolean isScreencast;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) {}
            @Override public void onCapturerStopped() {}

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                for (VideoTrack track : tracks)
                    track.onFrame(frame);
            }
        };
    }
}
