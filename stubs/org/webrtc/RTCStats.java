// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// one object of a stats report.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    final String id;
    final String type;
    final Map<String, Object> members;

    RTCStats(String id, String type, Map<String, Object> members) {
        this.id = id;
        this.type = type;
        this.members = members;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
