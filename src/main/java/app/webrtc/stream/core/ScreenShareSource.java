package app.webrtc.stream.core;

import android.content.Intent;

import com.e1c.mobile.App;
import com.e1c.mobile.ScreenShareService;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;

/**
 * The screen captured through MediaProjection; captureSize is null while no share runs. Ending
 * the capture stops the ScreenShareService that it ran in.
 */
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
            App.sActivity.stopService(new Intent(App.sActivity, ScreenShareService.class));
        }
        captureSize = null;
    }
}
