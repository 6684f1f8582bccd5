package app.webrtc.stream;

/** What a PeerConnectionClient reports to: the CallController, seen as a StreamController. */
public interface ClientCallback {
}
