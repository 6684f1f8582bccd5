// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a track that can be switched off.
package org.webrtc;

public abstract class MediaStreamTrack {
    public static final String VIDEO_TRACK_KIND = "video";
    public static final String AUDIO_TRACK_KIND = "audio";

    final String id;
    volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public void dispose() {
    }
}
