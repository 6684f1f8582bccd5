package app.webrtc.stream;

import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/** Takes what the peer connections report and queues it as events for the native core. */
public interface StreamController {
    void addRemoteStream(int id, MediaStream stream, int width, int height);
    void removeStream(int id);
    void postEvent(StreamEvent event);
    void sendDescription(int id, SessionDescription description, boolean isOffer);
}
