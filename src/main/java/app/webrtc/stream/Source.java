package app.webrtc.stream;

/** The view that shows a received screen. */
public interface Source {
}
