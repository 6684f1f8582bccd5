package app.webrtc.stream;

/** The connection of a data-channel session, told what the peer's screen does. */
public interface ConnectionHost {
    void openScreen(FrameState state);
    void setRemoteScreenSharing(boolean sharing);
    void onScreenClosed();
}
