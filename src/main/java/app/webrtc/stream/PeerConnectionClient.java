/*
 * Wraps one WebRTC peer connection, identified by id, and turns its callbacks into StreamEvents
 * posted to the StreamController that callback is cast to. The constructor builds the connection
 * from the ICE server entries with continual gathering and unified-plan SDP. The signalling
 * methods set remote descriptions, add candidates and create answers, and the controller sends the
 * resulting local descriptions. applySenderParameters tunes video sending from the requested media
 * profile. Screen-sharing calls go through an optional DataChannelSession in screenChannel and the
 * shared TrackRegistry keyed by id.
 */
package app.webrtc.stream;

import app.webrtc.stream.StreamEvent.IceServerInfo;
import app.webrtc.stream.StreamEvent.MediaInfo;
import app.webrtc.stream.StreamEvent.MediaProfile;
import app.webrtc.stream.StreamEvent.Quality;
import app.webrtc.stream.StreamEvent.StreamEventType;
import app.webrtc.stream.core.TrackRegistry;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PeerConnectionClient implements PeerControl, ConnectionHost {

    public final int id;
    public final PeerConnection peerConnection;
    public final ClientCallback callback;

    /**
     * Within this class only requestedMode drives the sender encodings; currentMode is just
     * recorded.
     */
    public MediaProfile currentMode = MediaProfile.Default;
    public MediaProfile requestedMode = MediaProfile.Default;
    /**
     * Declared as PeerListener, but every use here casts it to DataChannelSession, so anything
     * assigned must be one.
     */
    public PeerListener screenChannel;
    public RtpSender videoSender;
    public boolean useSimulcast;
    public MediaStream remoteStream;
    /**
     * While true, applySenderParameters leaves the encodings untouched.
     */
    public boolean paused;
    /**
     * setMediaInfo replaces this only when width, height and frame rate are all non-zero.
     */
    public MediaInfo resolution = new MediaInfo();
    public final MediaInfo defaultResolution = new MediaInfo();
    public boolean connectedOnce = false;
    public boolean sharing = false;
    public long startTime = 0;
    public double bitrate = 0;
    public Quality stats = new Quality();

    public PeerConnectionClient(
            final int id,
            final ClientCallback callback,
            final List<IceServerInfo> iceServers,
            final PeerConnectionFactory factory) {
        this.id = id;
        this.callback = callback;
        ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
        // A null list is treated as empty, so the configuration gets no ICE servers.
        if (iceServers != null) {
            for (IceServerInfo url : iceServers) {
                PeerConnection.IceServer server = PeerConnection.IceServer
                        .builder(url.url)
                        .setUsername(url.username)
                        .setPassword(url.password)
                        .createIceServer();
                servers.add(server);
            }
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
        // Continual gathering keeps collecting candidates after the first pass, and each one
        // arrives through onIceCandidate below.
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerObserver observer = new PeerObserver() {
            @Override
            public void onDataChannel(final DataChannel dataChannel) {
                // A data channel opened by the remote side is attached only when a screen session
                // already exists; otherwise it is ignored.
                if (screenChannel != null) {
                    DataChannelSession session = (DataChannelSession) screenChannel;
                    session.attachChannel(dataChannel);
                }
            }

            @Override
            public void onAddStream(final MediaStream stream) {
                remoteStream = stream;
                ((StreamController) callback).addRemoteStream(id, remoteStream, 0, 0);
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                remoteStream = null;
                ((StreamController) callback).removeStream(id);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                // Reaching CONNECTED reapplies the bitrate cap and the active flag for the
                // requested profile.
                if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)){
                    applySenderParameters();
                } else if (newState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
                    ((StreamController) callback).removeStream(id);
                } else if (newState.equals(PeerConnection.PeerConnectionState.FAILED)) {
                    StreamController controller = (StreamController) callback;
                    StreamEvent event = new StreamEvent();
                    event.type = StreamEventType.OnMediaStreamFailure;
                    event.peerId = id;
                    // The peer's video track and frame sink are removed from the shared registry
                    // before the failure event is posted.
                    TrackRegistry.getInstance().videoTracks.remove(id);
                    TrackRegistry.getInstance().trackSinks.remove(id);
                    controller.postEvent(event);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                StreamController controller = (StreamController) callback;
                // Each gathered candidate goes out as an OnIceCandidate event carrying its SDP
                // line, mid and m-line index for signalling.
                StreamEvent event = new StreamEvent();
                event.type = StreamEventType.OnIceCandidate;
                event.peerId = id;
                event.sdp = candidate.sdp;
                event.sdpMid = candidate.sdpMid;
                event.sdpMLineIndex = candidate.sdpMLineIndex;
                controller.postEvent(event);
            }
        };
        peerConnection = factory.createPeerConnection(configuration, observer);
    }

    @Override
    public void openScreen(FrameState state) {
        StreamController controller = (StreamController) callback;
        // The sink is registered under the peer id, which the event below also uses as its video
        // track id.
        TrackRegistry.getInstance().trackSinks.put(id, state);
        StreamEvent event = new StreamEvent();
        event.type = StreamEventType.OnOpenScreen;
        event.peerId = id;
        event.videoTrack = id;
        MediaInfo eventResolution = event.mediaInfo;
        FrameInfo info = state.info;
        eventResolution.width = info.width;
        eventResolution.height = info.height;
        event.dpi = info.dpi;
        controller.postEvent(event);
    }

    @Override
    public void setRemoteScreenSharing(boolean sharing) {
        StreamController controller = (StreamController) callback;
        StreamEvent event = new StreamEvent();
        event.type = StreamEventType.OnRemoteScreenSharing;
        event.peerId = id;
        event.sharingEnabled = sharing;
        controller.postEvent(event);
    }

    @Override
    public void onScreenClosed() {
        StreamController controller = (StreamController) callback;
        TrackRegistry.getInstance().trackSinks.remove(id);
        // When a session exists, its last received bitmap is cleared along with the registry
        // entry.
        if (screenChannel != null)
            ((DataChannelSession) screenChannel).current.bitmap = null;
        StreamEvent event = new StreamEvent();
        event.type = StreamEventType.OnCloseScreen;
        event.peerId = id;
        controller.postEvent(event);
    }

    /**
     * Maps requestedMode to a bitrate cap and an active flag and writes them to every encoding of
     * the video sender. For example, High gives 1000 kbps, so maxBitrateBps is 1000 * 1000 =
     * 1,000,000. Mute sets 1 kbps and deactivates the encodings. Nothing happens without a sender,
     * while paused, or when the sender has no track.
     */
    public final void applySenderParameters(){
        if (videoSender == null || paused) return;
        boolean w = (requestedMode != MediaProfile.Mute);
        int kbps;
        switch (requestedMode) {
            case Mute:
                kbps = 1;
                break;
            case Low:
                kbps = 130;
                break;
            case High:
                kbps = 1000;
                break;
            case Default:
            default:
                kbps = 330;
                break;
        }
        int bps = kbps * 1000;
        if (videoSender.track() == null) return;
        RtpParameters parameters = videoSender.getParameters();
        for (RtpParameters.Encoding encoding :parameters.encodings) {
            encoding.active = w;
            encoding.maxBitrateBps = bps;
        }
        // The edited parameters take effect only once they are written back to the sender.
        videoSender.setParameters(parameters);
    }
    
    @Override
    public void closeScreen() {
        if (this.screenChannel == null) return;
        DataChannelSession session =
                (DataChannelSession) this.screenChannel;
        // The id is read on the caller's thread, so the task on frameExecutor stops that capture
        // even if currentId changes before it runs.
        short current = session.currentId;

        ExecutorPool.frameExecutor.execute(
                new CaptureStopTask(session, current)
        );
    }

    @Override
    public void openScreen() {
        if (this.screenChannel == null) return;
        DataChannelSession session =
                (DataChannelSession) this.screenChannel;
        // The sent state and its id are captured now and handed to FrameSendTask on the frame
        // executor.
        FrameInfo state = session.sentState;
        short localID = state.id;

        ExecutorPool.frameExecutor.execute(
                new FrameSendTask(session, state, localID)
        );
    }
    
    @Override
    public void close() {
        if (this.screenChannel != null) {
            DataChannelSession session =
                    (DataChannelSession) this.screenChannel;
            // attachChannel(null) unregisters the channel's observer and keeps the reference, so
            // the check below still sees the channel that was attached.
            session.attachChannel(null);
            // The removal task is queued only when the session has both a sink and a channel.
            if (session.sink != null && session.channel != null) {
                ExecutorPool.streamExecutor.execute(
                        new StreamRemoveTask(session)
                );
            }
        }

        if (this.peerConnection != null) {
            this.peerConnection.dispose();
        }
        // With screenChannel null, closeScreen and openScreen return early and onScreenClosed
        // skips the session.
        this.screenChannel = null;
    }

    @Override
    public void addIceCandidate(IceCandidate iceCandidate) {
        this.peerConnection.addIceCandidate(iceCandidate);
    }

    @Override
    public void setRemoteAnswer(SessionDescription sessionDescription) {
        this.peerConnection.setRemoteDescription(new SdpAdapter(), sessionDescription);
    }

    @Override
    public void setRemoteOffer(SessionDescription sessionDescription) {
        // Offers use a no-op observer like answers; createAnswer must follow for this side to
        // respond.
        this.peerConnection.setRemoteDescription(new SdpAdapter(), sessionDescription);
    }

    @Override
    public void setMediaInfo(MediaInfo resolution) {
        // Example: width 1280, height 720 and frameRate 0 keep the previous resolution.
        if (resolution.width != 0 && resolution.height != 0 && resolution.frameRate != 0) {
            this.resolution = resolution;
        }
    }

    @Override
    public void updateStats() {
        // Stats arrive asynchronously at a StatsDeliveryHandler that holds this client.
        this.peerConnection.getStats(new StatsDeliveryHandler(this));
    }

    @Override
    public void setMediaProfile(MediaProfile current, MediaProfile desired) {
        currentMode = current;
        requestedMode = desired;
        // The new limits apply at once if a sender exists and the client is not paused; otherwise
        // they wait for a later call, such as the CONNECTED transition.
        applySenderParameters();
    }

    @Override
    public void createAnswer() {
        // Mirrors OfferSdpObserver: the created answer is set locally, then sent with the flag
        // false.
        this.peerConnection.createAnswer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SdpAdapter(){
                    @Override
                    public void onSetSuccess() {
                        ((StreamController) callback).sendDescription(id, sessionDescription, false);
                    }
                }, sessionDescription);
            }
        },new MediaConstraints());
    }

    /**
     * A no-op SdpObserver that subclasses extend to override only the callbacks they need;
     * failures do nothing unless overridden.
     */
    public static class SdpAdapter implements SdpObserver{

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        @Override
        public void onSetSuccess() {

        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }
    }

    /**
     * Supplies empty handlers for the observer callbacks this client does not use, so the
     * anonymous subclass in the constructor implements only the ones it handles.
     */
    public abstract static class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }

}
