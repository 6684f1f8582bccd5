// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// an audio track (no samples flow).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
