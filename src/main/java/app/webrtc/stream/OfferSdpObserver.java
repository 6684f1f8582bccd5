/*
 * When an offer is created, sets it as the local description and, once that succeeds, sends it
 * through the StreamController with the flag true, where answers pass false.
 */
package app.webrtc.stream;

import org.webrtc.SessionDescription;

public class OfferSdpObserver extends PeerConnectionClient.SdpAdapter {
    public final PeerConnectionClient client;

    public OfferSdpObserver(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        client.peerConnection.setLocalDescription(new PeerConnectionClient.SdpAdapter() {
            @Override
            public void onSetSuccess() {
                ((StreamController) client.callback).sendDescription(client.id, sessionDescription, true);
            }
        }, sessionDescription);
    }
}
