// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// how a track is sent.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = streamIds;
            this.sendEncodings = sendEncodings;
        }
    }

    final RtpSender sender;

    RtpTransceiver(RtpSender sender) {
        this.sender = sender;
    }

    public RtpSender getSender() {
        return sender;
    }
}
