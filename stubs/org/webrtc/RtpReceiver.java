// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// receives one remote track.
package org.webrtc;

public class RtpReceiver {
    final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
