// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// the GL context that renderers and capturers share; there is no GL here.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
