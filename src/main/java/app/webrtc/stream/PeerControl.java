package app.webrtc.stream;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** The commands of one peer connection, as RTCProcessImpl gives them. */
public interface PeerControl {
    void close();
    /** Accepts the screen the peer shares over the data channel. */
    void openScreen();
    /** Stops receiving the peer's shared screen. */
    void closeScreen();
    void setRemoteOffer(SessionDescription offer);
    void createAnswer();
    void setRemoteAnswer(SessionDescription answer);
    void addIceCandidate(IceCandidate candidate);
    void setMediaInfo(StreamEvent.MediaInfo mediaInfo);
    void setMediaProfile(StreamEvent.MediaProfile in, StreamEvent.MediaProfile out);
    void updateStats();
}
