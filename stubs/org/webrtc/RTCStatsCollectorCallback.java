// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// takes a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
