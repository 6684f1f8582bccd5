package app.webrtc.stream;

// Forwards the first-frame notification to the call controller
public class FirstFrameRelay extends FrameEventListener {
    /**
     * Receives onFirstFrame for each first-frame notification.
     */
    public final CallController controller;
    public FirstFrameRelay(CallController controller) {
        this.controller = controller;
    }
    @Override
    public void onFirstFrameAvailable() {
        controller.onFirstFrame();
    }
}
