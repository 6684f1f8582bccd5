// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// sends one local track; its parameters are kept as set.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpSender {
    final MediaStreamTrack track;
    RtpParameters parameters;

    RtpSender(MediaStreamTrack track, List<RtpParameters.Encoding> encodings) {
        this.track = track;
        parameters = new RtpParameters(encodings != null ? new ArrayList<>(encodings)
                : new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding(null, true, null))));
    }

    public MediaStreamTrack track() {
        return track;
    }

    public RtpParameters getParameters() {
        return parameters.copy();
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters.copy();
        return true;
    }
}
