// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// what a capturer reports to.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
