// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// the capture thread of a capturer.
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;

    SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
    }
}
