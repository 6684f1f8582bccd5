// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// what takes video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
