// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// what a renderer reports.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
