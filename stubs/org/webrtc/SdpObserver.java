// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// told how making or setting a session description went.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
