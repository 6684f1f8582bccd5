package app.webrtc.stream.core;

import android.util.SparseArray;

import app.webrtc.stream.FrameState;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

/**
 * The tracks the native views show, by the id the events give them: video tracks for
 * UIRTCVideoRendererView, received screens for UIRTCScreenRendererView; and the shared EGL context.
 */
public class TrackRegistry {
    private static final TrackRegistry instance = new TrackRegistry();

    public final SparseArray<VideoTrack> videoTracks = new SparseArray<>();
    public final SparseArray<FrameState> trackSinks = new SparseArray<>();
    public EglBase eglBase;

    public static TrackRegistry getInstance() {
        return instance;
    }
}
