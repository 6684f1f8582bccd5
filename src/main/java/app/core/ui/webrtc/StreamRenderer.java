package app.core.ui.webrtc;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/** The renderer of UIRTCVideoRendererView; it keeps the size of the frames it shows, turned upright. */
public class StreamRenderer extends SurfaceViewRenderer {
    public final Size frameSize = new Size(0, 0);

    public StreamRenderer(Context context) {
        super(context);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        frameSize.width = frame.getRotatedWidth();
        frameSize.height = frame.getRotatedHeight();
        super.onFrame(frame);
    }

    public Size getSize() {
        return frameSize;
    }
}
