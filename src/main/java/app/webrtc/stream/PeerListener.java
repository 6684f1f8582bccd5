package app.webrtc.stream;

/** What listens to a connection's data channel (a DataChannelSession). */
public interface PeerListener {
}
