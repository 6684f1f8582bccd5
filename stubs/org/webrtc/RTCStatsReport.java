// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// the stats of a connection by their ids.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
