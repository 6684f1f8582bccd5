package app.webrtc.stream;

/** The call state that RTCProcessImpl commands; CallController is the one kind. */
public interface MediaSession {
}
