package app.webrtc.stream.core;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;

/** The screen captured through MediaProjection; captureSize is null while no share runs. */
public class ScreenShareSource extends ScreenSource {
    public ScreenCapturerAndroid capturer;
    public Size captureSize;
    public int rotation = -1;

    @Override
    public void reset() {
        if (capturer != null) {
            capturer.stopCapture();
            capturer.dispose();
            capturer = null;
        }
        captureSize = null;
    }
}
