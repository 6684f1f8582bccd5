package app.webrtc.stream;

import android.graphics.Bitmap;

/**
 * Holds the accepted frame info and its bitmap for a session.
 */
public class FrameState {
    public FrameInfo info;
    public Bitmap bitmap;
    public Source source;
}
