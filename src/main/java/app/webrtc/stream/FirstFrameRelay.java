package app.webrtc.stream;

// Forwards the first-frame notification to the call controller
public class FirstFrameRelay extends FrameEventListener {
    /**
     * Receives onFirstFrame for each first-frame notification.
     */
    public final CallController controller;
    public FirstFrameRelay(CallController outer) {
        this.controller = outer;
    }
    @Override
    public void onFirstFrameAvailable() {
        controller.onFirstFrame();
    }
}
