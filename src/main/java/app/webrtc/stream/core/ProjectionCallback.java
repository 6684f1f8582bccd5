package app.webrtc.stream.core;

import android.media.projection.MediaProjection;

/** The screen capture's projection; when the system ends it, capture has already stopped. */
public class ProjectionCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
    }
}
