// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a view that takes video frames. With no GL here it draws nothing; it counts the frames, keeps
// the last frame's size and reports the first frame and size changes to its RendererEvents.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    RendererCommon.RendererEvents events;
    boolean mirror;
    int frames;
    int lastWidth, lastHeight, lastRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events = this.events;
        if (frames++ == 0 && events != null)
            events.onFirstFrameRendered();
        if (frame.getRotatedWidth() != lastWidth || frame.getRotatedHeight() != lastHeight || frame.getRotation() != lastRotation) {
            lastWidth = frame.getRotatedWidth();
            lastHeight = frame.getRotatedHeight();
            lastRotation = frame.getRotation();
            if (events != null)
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
    }
}
