// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a connection between two PeerConnection objects of one process. An offer or answer names its
// session; once each side holds the other's description and a candidate of the other's, the
// sides connect: each receives the other's tracks as a remote stream (video frames pass along),
// data channels made on one side open on the other, and stats count the frames received.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final String uri, username, password;

        IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            final String uri;
            String username = "", password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    static final Map<String, PeerConnection> sessions = new ConcurrentHashMap<>();
    static final Pattern SESSION = Pattern.compile("o=- (\\S+) ");

    /** Counts the frames that reach a received video track and keeps the last one's size. */
    static class Received implements VideoSink {
        long frames;
        int width, height;

        @Override
        public void onFrame(VideoFrame frame) {
            frames++;
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
        }
    }

    final Observer observer;
    final String sessionId;
    final List<RtpSender> senders = new ArrayList<>();
    final List<DataChannel> channels = new ArrayList<>();
    final MediaStream remoteStream;
    final Map<VideoTrack, Received> received = new LinkedHashMap<>();
    SessionDescription localDescription, remoteDescription;
    PeerConnection remote;
    boolean remoteCandidate;
    PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer, String sessionId) {
        this.observer = observer;
        this.sessionId = sessionId;
        remoteStream = new MediaStream("remote-" + sessionId);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, null);
        senders.add(sender);
        return sender;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpSender sender = new RtpSender(track, init.sendEncodings);
        senders.add(sender);
        return new RtpTransceiver(sender);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpSender sender : senders)
            sdp.append("m=").append(sender.track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:stream ").append(sender.track.id()).append("\r\n");
        if (!channels.isEmpty())
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        return sdp.toString();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null)
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
        else
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sessions.put(sessionId, this);
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + sessionId));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        tryConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Matcher matcher = SESSION.matcher(sdp.description);
        PeerConnection other = matcher.find() ? sessions.get(matcher.group(1)) : null;
        if (other == null) {
            sdpObserver.onSetFailure("Failed to set remote description: unknown session");
            return;
        }
        remote = other;
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        tryConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || !candidate.sdp.endsWith("ufrag " + remote.sessionId))
            return false;
        remoteCandidate = true;
        tryConnect();
        return true;
    }

    synchronized void tryConnect() {
        if (state != PeerConnectionState.NEW || localDescription == null || remoteDescription == null || !remoteCandidate)
            return;
        state = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (RtpSender sender : remote.senders) {
            MediaStreamTrack track = sender.track;
            if (track instanceof VideoTrack) {
                VideoTrack mirror = new VideoTrack("remote-" + track.id());
                Received counter = new Received();
                mirror.addSink(counter);
                received.put(mirror, counter);
                ((VideoTrack) track).addSink(mirror);
                remoteStream.videoTracks.add(mirror);
                observer.onAddTrack(new RtpReceiver(mirror), new MediaStream[] {remoteStream});
            } else if (track != null) {
                AudioTrack mirror = new AudioTrack("remote-" + track.id());
                remoteStream.audioTracks.add(mirror);
                observer.onAddTrack(new RtpReceiver(mirror), new MediaStream[] {remoteStream});
            }
        }
        if (!remoteStream.videoTracks.isEmpty() || !remoteStream.audioTracks.isEmpty())
            observer.onAddStream(remoteStream);
        if (remote.state == PeerConnectionState.CONNECTED) {
            openChannels(this, remote);
            openChannels(remote, this);
        }
    }

    /** Opens the channels made on one side on the other side too. */
    static void openChannels(PeerConnection from, PeerConnection to) {
        for (DataChannel channel : from.channels) {
            if (channel.other != null)
                continue;
            DataChannel other = new DataChannel(channel.label);
            channel.other = other;
            other.other = channel;
            to.observer.onDataChannel(other);
            channel.setState(DataChannel.State.OPEN);
            other.setState(DataChannel.State.OPEN);
        }
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> report = new LinkedHashMap<>();
        int n = 0;
        for (Map.Entry<VideoTrack, Received> entry : received.entrySet()) {
            Received counter = entry.getValue();
            String trackId = "RTCMediaStreamTrack_receiver_" + n;
            Map<String, Object> inbound = new LinkedHashMap<>();
            inbound.put("kind", "video");
            inbound.put("trackId", trackId);
            inbound.put("framesDecoded", counter.frames);
            report.put("RTCInboundRTPVideoStream_" + n, new RTCStats("RTCInboundRTPVideoStream_" + n, "inbound-rtp", inbound));
            Map<String, Object> track = new LinkedHashMap<>();
            track.put("trackIdentifier", entry.getKey().id());
            track.put("frameWidth", (long) counter.width);
            track.put("frameHeight", (long) counter.height);
            track.put("framesDecoded", counter.frames);
            report.put(trackId, new RTCStats(trackId, "track", track));
            n++;
        }
        for (AudioTrack audio : remoteStream.audioTracks) {
            String trackId = "RTCMediaStreamTrack_receiver_" + n;
            Map<String, Object> inbound = new LinkedHashMap<>();
            inbound.put("kind", "audio");
            inbound.put("trackId", trackId);
            report.put("RTCInboundRTPAudioStream_" + n, new RTCStats("RTCInboundRTPAudioStream_" + n, "inbound-rtp", inbound));
            Map<String, Object> track = new LinkedHashMap<>();
            track.put("trackIdentifier", audio.id());
            // No samples flow here, so the level is silence.
            track.put("audioLevel", 0.0);
            report.put(trackId, new RTCStats(trackId, "track", track));
            n++;
        }
        callback.onStatsDelivered(new RTCStatsReport(report));
    }

    /** Ends the connection; the other side loses it. */
    public void dispose() {
        sessions.remove(sessionId);
        for (DataChannel channel : channels)
            channel.close();
        PeerConnection other = remote;
        if (other != null) {
            for (RtpSender sender : other.senders)
                if (sender.track instanceof VideoTrack)
                    for (VideoTrack mirror : received.keySet())
                        ((VideoTrack) sender.track).removeSink(mirror);
            if (state == PeerConnectionState.CONNECTED && other.state == PeerConnectionState.CONNECTED) {
                other.state = PeerConnectionState.FAILED;
                other.observer.onIceConnectionChange(IceConnectionState.FAILED);
                other.observer.onConnectionChange(PeerConnectionState.FAILED);
            }
        }
        state = PeerConnectionState.CLOSED;
    }
}
