package app.webrtc.stream;

/** Carries screen frames over a connection's data channel. */
public interface FrameTransport extends PeerListener {
}
