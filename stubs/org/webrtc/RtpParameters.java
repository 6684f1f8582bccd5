// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a sender's encodings and their limits.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public Double scaleResolutionDownBy;
        public Integer maxBitrateBps;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    RtpParameters copy() {
        List<Encoding> list = new ArrayList<>();
        for (Encoding e : encodings) {
            Encoding c = new Encoding(e.rid, e.active, e.scaleResolutionDownBy);
            c.maxBitrateBps = e.maxBitrateBps;
            list.add(c);
        }
        return new RtpParameters(list);
    }
}
