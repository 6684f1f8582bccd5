/*
 * Bridges a host that speaks in JSON strings to a WebRTC call run by a CallController. sendMessage
 * parses one command, reads every known field into locals with defaults, and then dispatches on
 * its type to create local or screen streams, open peer connections, relay SDP and ICE, mute,
 * share the screen, or shut down. receiveMessage blocks until the controller queues a StreamEvent
 * and returns it as a JSON object. The controller in mediaSession and the TrackRegistry singleton,
 * which maps peer ids to video tracks and sinks, are the state shared across calls. Connect and
 * Receive compare localPeerId with the ids stored by makeLocalStream and makeScreenStream to
 * choose what to send, and SDP, ICE, media and screen commands reach a peer only after Connect or
 * Receive has stored it.
 */
package com.e1c.mobile.videocalls;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.Keep;

import com.e1c.mobile.App;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.ScreenShareService;

import app.webrtc.stream.CallController;
import app.webrtc.stream.core.CaptureObserver;
import app.webrtc.stream.DataChannelSession;
import app.webrtc.stream.MediaSession;
import app.webrtc.stream.OfferSdpObserver;
import app.webrtc.stream.PeerConnectionClient;
import app.webrtc.stream.PeerControl;
import app.webrtc.stream.core.ProjectionCallback;
import app.webrtc.stream.core.ScreenFrameSink;
import app.webrtc.stream.core.ScreenShareSource;
import app.webrtc.stream.core.ScreenSource;
import app.webrtc.stream.StreamEvent;
import app.webrtc.stream.core.TrackRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpParameters;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Stateless apart from the controller it owns, so every command and event for one call must go
 * through the same instance.
 */
public class RTCProcessImpl {
    @Keep
    public RTCProcessImpl() {}

    /**
     * Returns the oldest queued event as a JSON string whose "type" names the event, plus the
     * fields that type carries. An event type with no case below yields "{}". If a put throws, the
     * keys written before the failure are still returned.
     */
    @Keep
    public String receiveMessage() {
        CallController controller = (CallController) this.mediaSession;
        // Blocks until the controller has queued an event
        boolean waitForEvent = false;
        // Assigned only inside the synchronized block, so the value that leaves the loop was
        // polled under the queue's lock.
        StreamEvent evt;
        while (true) {
            // The first pass skips the semaphore, so an event already queued is returned at once.
            // After each acquire the queue is checked again, so a permit with no matching event
            // just leads back to waiting.
            if (waitForEvent) {
                try {
                    controller.eventSignal.acquire();
                } catch (InterruptedException x) {
                    // An interrupt does not end the wait; the loop goes on to check the queue and
                    // waits again if it is still empty.
                    x.printStackTrace();
                }
            }
            // isEmpty and poll run under one monitor, so no thread locking the same queue can take
            // the event between the check and the poll.
            synchronized (controller.events) {
                if (controller.events.isEmpty()) {
                    waitForEvent = true;
                    continue;
                }
                evt = controller.events.poll();
            }
            break;
        }
        JSONObject value = new JSONObject();
        try {
            // default comes first but only matches types with no case of their own, and it leaves
            // the object empty.
            switch (evt.type) {
                default:
                    break;

                case OnOpenScreen:
                    value.put("type", "onOpenScreen");
                    value.put("peerId", evt.peerId);
                    value.put("videoTrack", evt.videoTrack);
                    // Open-screen events must carry a mediaInfo, because its width and height are
                    // read unconditionally.
                    value.put("width", evt.mediaInfo.width);
                    value.put("height", evt.mediaInfo.height);
                    value.put("dpi", evt.dpi);
                    break;

                case OnCloseScreen:
                    value.put("type", "onCloseScreen");
                    value.put("peerId", evt.peerId);
                    break;

                case OnMediaStreamFailure:
                    value.put("type", "onMediaStreamFailure");
                    value.put("peerId", evt.peerId);
                    break;

                case OnNewMediaStream:
                    value.put("type", "onNewMediaStream");
                    value.put("peerId", evt.peerId);
                    break;

                case OnCloseMediaStream:
                    value.put("type", "onCloseMediaStream");
                    value.put("peerId", evt.peerId);
                    break;

                case OnChangeStream:
                    value.put("type", "onChangeMediaStream");
                    value.put("peerId", evt.peerId);
                    value.put("videoTrack", evt.videoTrack);
                    // Device statuses go out as the strings from describeResult, so a NotFound
                    // webcam is sent as "notFound".
                    value.put("micStatus", describeResult(evt.micStatus));
                    value.put("webcamStatus", describeResult(evt.webcamStatus));

                    value.put("width", evt.mediaInfo.width);
                    value.put("height", evt.mediaInfo.height);

                    break;

                case OnRemoteScreenSharing:
                    value.put("type", "onRemoteScreenSharing");
                    value.put("peerId", evt.peerId);
                    value.put("enabled", evt.sharingEnabled);
                    break;

                case OnLocalScreenSharing:
                    value.put("type", "onLocalScreenSharing");
                    value.put("peerId", evt.peerId);
                    value.put("enabled", evt.sharingEnabled);
                    break;

                case OnSDPOffer:
                    value.put("type", "onSDPOffer");
                    value.put("peerId", evt.peerId);
                    value.put("sdp", evt.sdp);
                    break;

                case OnSDPAnswer:
                    value.put("type", "onSDPAnswer");
                    value.put("peerId", evt.peerId);
                    value.put("sdp", evt.sdp);
                    break;

                case OnIceCandidate:
                    value.put("type", "onIceCandidate");
                    value.put("peerId", evt.peerId);
                    value.put("sdp", evt.sdp);
                    value.put("sdpMid", evt.sdpMid);
                    value.put("sdpMLineIndex", evt.sdpMLineIndex);
                    break;

                case OnMute:
                    value.put("type", "onMute");
                    value.put("peerId", evt.peerId);
                    value.put("video", evt.videoMuted);
                    value.put("audio", evt.audioMuted);
                    break;

                case OnMediaInfoChanged:
                    value.put("type", "onMediaInfoChanged");
                    value.put("peerId", evt.peerId);
                    value.put("width", evt.mediaInfo.width);
                    value.put("height", evt.mediaInfo.height);
                    value.put("frameRate", evt.mediaInfo.frameRate);
                    value.put("defaultProfile", evt.mediaInfo.defaultProfile);
                    break;

                case OnVideoQualityChanged:
                    value.put("type", "onVideoQualityChanged");
                    value.put("peerId", evt.peerId);
                    // A level outside these three cases writes no "quality" key, but "stalled" is
                    // still added.
                    switch (evt.quality.level) {
                        case Good:
                            value.put("quality", "good");
                            break;
                        case Average:
                            value.put("quality", "average");
                            break;
                        case Bad:
                            value.put("quality", "bad");
                            break;
                    }
                    value.put("stalled", evt.quality.stalled);
                    break;

                case OnShutdown:
                    value.put("type", "onShutdown");
                    break;

                case OnChangeCaptureDevice:
                    value.put("type", "onChangeCaptureDevice");
                    value.put("peerId", evt.peerId);
                    // Only these three capture devices have a string; any other value leaves out
                    // the "captureDevice" key.
                    switch (evt.captureDevice) {
                        case BackCamera:
                            value.put("captureDevice", "backCamera");
                            break;
                        case FrontCamera:
                            value.put("captureDevice", "frontCamera");
                            break;
                        case None:
                            value.put("captureDevice", "none");
                            break;
                    }
                    break;

                case OnPeerTalking:
                    value.put("type", "onPeerTalking");
                    value.put("peerId", evt.peerId);
                    value.put("isTalking", evt.speaking);
                    break;
            }
        } catch (JSONException x) {
            x.printStackTrace();
        }

        return value.toString();
    }

    /**
     * Works in two phases. First every optional key is read into a local that keeps its default
     * when the key is absent. Then the message type picks one branch that acts on the controller.
     * Parsing stops at the first failing key, but any type already parsed is still dispatched. For
     * example, {"type":"mute","peerId":"x"} fails on getInt and is dispatched as a mute for peer
     * 0.
     */
    @Keep
    public void sendMessage(final String payload) {
        // Stays null if the type is missing or unknown, and a null type makes the method return
        // without doing anything.
        StreamEvent.StreamEventType messageType = null;
        int peerId = 0;
        int localPeerId = 0;
        StreamEvent.MediaInfo mediaInfo = new StreamEvent.MediaInfo();
        // Without a "connType" key, or with the value 0, the connection is treated as plain
        // peer-to-peer.
        StreamEvent.ConnectionType connType = StreamEvent.ConnectionType.RTCCT_P2P;
        String sdp = null;
        String sdpMid = null;
        int sdpMLineIndex = 0;
        boolean video = false;
        boolean audio = false;
        List<StreamEvent.IceServerInfo> iceServers = null;
        StreamEvent.MediaProfile inVideoProfile = StreamEvent.MediaProfile.Default;
        // Both profiles start at Default, so SetMediaProfile with neither key applies Default in
        // both directions.
        StreamEvent.MediaProfile outVideoProfile = inVideoProfile;
        StreamEvent.CaptureDevice captureDevice = StreamEvent.CaptureDevice.None;
        boolean useSimulcast = false;
        try {
            JSONObject value = new JSONObject(payload);
            if (value.has("type")) {
                // parseMessageType throws for an unknown type string; the catch below then leaves
                // messageType null.
                messageType = parseMessageType(value.getString("type"));
            } else {
                // A payload with no "type" key is dropped entirely.
                throw new Exception("deserialize");
            }
            if (value.has("peerId")) {
                peerId = value.getInt("peerId");
            }
            if (value.has("localPeerId")) {
                localPeerId = value.getInt("localPeerId");
            }
            if (value.has("sdp")) {
                sdp = value.getString("sdp");
            }
            if(value.has("sdpMid")) {
                sdpMid = value.getString("sdpMid");
            }
            if(value.has("sdpMLineIndex")) {
                sdpMLineIndex = value.getInt("sdpMLineIndex");
            }

            if(value.has("video")) {
                video = value.getBoolean("video");
            }
            if(value.has("audio")) {
                audio = value.getBoolean("audio");
            }

            if(value.has("width")) {
                mediaInfo.width = value.getInt("width");
            }
            if(value.has("height")) {
                mediaInfo.height = value.getInt("height");
            }
            if(value.has("frameRate")) {
                mediaInfo.frameRate = value.getInt("frameRate");
            }
            if(value.has("defaultProfile")) {
                mediaInfo.defaultProfile = value.getBoolean("defaultProfile");
            }
            if(value.has("inVideoProfile")) {
                // parseVideoProfile never fails on text: any string other than "low", "high" or
                // "off" becomes Default.
                inVideoProfile = parseVideoProfile(value.getString("inVideoProfile"));
            }
            if(value.has("outVideoProfile")) {
                outVideoProfile = parseVideoProfile(value.getString("outVideoProfile"));
            }
            // Audio profiles are validated but not applied
            if(value.has("inAudioProfile")) {
                parseVideoProfile(value.getString("inAudioProfile"));
            }
            if(value.has("outAudioProfile")) {
                parseVideoProfile(value.getString("outAudioProfile"));
            }
            if(value.has("captureDevice")) {
                String device = value.getString("captureDevice");
                // Any unrecognised name, including an empty one, selects None.
                switch (device) {
                    case "backCamera":
                        captureDevice = StreamEvent.CaptureDevice.BackCamera;
                        break;
                    case "frontCamera":
                        captureDevice = StreamEvent.CaptureDevice.FrontCamera;
                        break;
                    default:
                        captureDevice = StreamEvent.CaptureDevice.None;
                        break;
                }
            }
            if(value.has("iceServers")) {
                iceServers = parseIceServers(value.getJSONArray("iceServers"));
            }
            if(value.has("proximityState")) {
                // The value is discarded; only the type check has an effect. A non-boolean value
                // throws here, leaving connType and useSimulcast at their defaults.
                value.getBoolean("proximityState");
            }
            if (value.has("connType")) {
              int streamType = value.getInt("connType");
                // Codes 0 to 3 map to peer-to-peer, server send, server receive and peer-to-peer
                // with share v1. Any other code throws, which ends parsing, but the command still
                // runs as plain peer-to-peer.
                switch (streamType) {
                    case 0:
                        break;
                    case 1:
                        connType = StreamEvent.ConnectionType.RTCCT_Server_Send;
                        break;
                    case 2:
                        connType = StreamEvent.ConnectionType.RTCCT_Server_Receive;
                        break;
                    case 3:
                        connType = StreamEvent.ConnectionType.RTCCT_P2P_ShareV1;
                        break;
                    default:
                        throw new IllegalStateException(
                                "Deserialize message: Unexpected connectionType = " + streamType);
                }
            }
            if (value.has("useSimulcast")) {
                useSimulcast = value.getBoolean("useSimulcast");
            }
        } catch (Exception x) {
            // Every parse failure ends up here. Fields read before the failure keep their values,
            // and later ones keep their defaults.
            System.out.println("Deserialize exception in " + payload);
        }
        if (messageType == null) {
            return;
        }
        switch (messageType) {
            // Stores the peer id as the local stream's id and makes sure the local tracks exist.
            // It then starts the front camera if there is one and posts an OnChangeStream. That
            // event reports the track key, the capture size, and whether the webcam and microphone
            // were acquired.
            case CreateLocalStream: {
                CallController controller = (CallController) this.mediaSession;
                controller.localPeerId = peerId;
                controller.ensureLocalTracks();
                controller.notifyStreamCreated(peerId);
                if (controller.cameraAvailable) {
                    controller.startCamera(StreamEvent.CaptureDevice.FrontCamera);
                }
                StreamEvent evt = new StreamEvent();
                evt.type = StreamEvent.StreamEventType.OnChangeStream;
                evt.peerId = peerId;
                if (controller.cameraAvailable) {
                    // The event's videoTrack is the peer id itself, the same key the track is
                    // stored under in TrackRegistry.
                    evt.videoTrack = peerId;
                    TrackRegistry registry = TrackRegistry.getInstance();
                    registry.videoTracks.put(peerId, controller.videoTrack);
                    evt.webcamStatus = StreamEvent.DeviceStatus.Acquired;
                    evt.mediaInfo.width = controller.captureSize.width;
                    evt.mediaInfo.height = controller.captureSize.height;
                } else {
                    evt.webcamStatus = StreamEvent.DeviceStatus.NotFound;
                }
                // The microphone counts as acquired whenever ensureLocalTracks left an audio
                // track, with or without a camera.
                evt.micStatus = controller.audioTrack == null
                        ? StreamEvent.DeviceStatus.NotFound : StreamEvent.DeviceStatus.Acquired;
                controller.postEvent(evt);
                break;
            }
            // Stores the screen peer id and, when a screen source exists, subscribes three
            // observers to it: the controller, its screenObserver, and a sink that feeds a new
            // video source behind the "screen" track. The created notification is sent even when
            // there is no source.
            case CreateScreenStream: {
                CallController controller = (CallController) this.mediaSession;
                controller.screenPeerId = peerId;
                ScreenSource screenSource = controller.screenSource;
                if (screenSource != null) {
                    screenSource.addObserver(controller);
                    controller.screenSource.addObserver(controller.screenObserver);
                    // true is WebRTC's isScreencast flag, which tunes the source for screen
                    // content rather than camera video.
                    VideoSource source = controller.factory.createVideoSource(true);
                    controller.screenTrack = controller.factory.createVideoTrack("screen", source);
                    ScreenFrameSink sink = controller.screenFrameSink = new ScreenFrameSink(source);
                    controller.screenSource.addObserver(sink);
                }
                controller.notifyStreamCreated(peerId);
                break;
            }
            // Connect and Receive build the same peer connection; only Connect creates the data
            // channel and the offer.
            case Connect:
            case Receive: {
                CallController controller = (CallController) this.mediaSession;
                PeerConnectionClient client =
                        new PeerConnectionClient(peerId, controller, iceServers, controller.factory);
                // A server-receive connection only receives, so no local track is attached.
                if (connType != StreamEvent.ConnectionType.RTCCT_Server_Receive) {
                    controller.ensureLocalTracks();
                    VideoTrack videoTrack = null;
                    // localPeerId chooses the outgoing stream. The local peer sends audio plus the
                    // camera track, the screen peer sends only the screen track, and any other id
                    // sends nothing. The local id is checked first.
                    if (localPeerId == controller.localPeerId) {
                        client.peerConnection.addTrack(controller.audioTrack, Collections.singletonList("stream"));
                        videoTrack = controller.videoTrack;
                    } else if (localPeerId == controller.screenPeerId) {
                        videoTrack = controller.screenTrack;
                    }
                    // With no video track, neither simulcast nor a video sender is set up, and
                    // useSimulcast on the client stays unchanged.
                    if (videoTrack != null) {
                        client.useSimulcast = useSimulcast;
                        if (useSimulcast) {
                            // Three layers: full, half and one-eighth resolution
                            RtpParameters.Encoding high = new RtpParameters.Encoding("h", true, 1.0);
                            RtpParameters.Encoding medium = new RtpParameters.Encoding("m", true, 2.0);
                            RtpParameters.Encoding low = new RtpParameters.Encoding("l", true, 8.0);
                            // Caps per layer: 1,000,000 bits per second at full size, 330,000 at
                            // half and 130,000 at one eighth.
                            high.maxBitrateBps = 1000000;
                            medium.maxBitrateBps = 330000;
                            low.maxBitrateBps = 130000;
                            // The encodings are passed lowest layer first: "l", then "m", then
                            // "h".
                            List<RtpParameters.Encoding> encodings = new ArrayList<>();
                            encodings.add(low);
                            encodings.add(medium);
                            encodings.add(high);
                            RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(
                                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                                    Collections.singletonList("stream"), encodings);
                            // A send-only transceiver carries the three layers; this path leaves
                            // client.videoSender unset, unlike the single-layer path below.
                            client.peerConnection.addTransceiver(videoTrack, init);
                        } else {
                            client.videoSender =
                                    client.peerConnection.addTrack(videoTrack, Collections.singletonList("stream"));
                        }
                    }
                }
                // The client is stored before the offer is created, so SDP and ICE messages for
                // this id find it. put replaces any earlier entry under the same id.
                controller.peers.put(peerId, client);
                controller.notifyStreamCreated(peerId);
                boolean isConnect = messageType == StreamEvent.StreamEventType.Connect;
                // Share v1 connections get a DataChannelSession on both sides. Only the connecting
                // side creates the "desktop" channel; the receiving side builds the session
                // without a channel.
                if (connType == StreamEvent.ConnectionType.RTCCT_P2P_ShareV1) {
                    client.screenChannel = new DataChannelSession(client, controller.screenObserver);
                    if (isConnect) {
                        DataChannel channel = client.peerConnection.createDataChannel("desktop", new DataChannel.Init());
                        ((DataChannelSession) client.screenChannel).attachChannel(channel);
                    }
                }
                if (isConnect) {
                    // The offer is made after the tracks and the data channel are added, so the
                    // offer's SDP describes them.
                    client.peerConnection.createOffer(new OfferSdpObserver(client), new MediaConstraints());
                }
                break;
            }
            // The peer id decides what closes: the local camera and microphone stream, the screen
            // stream, or else a remote peer connection. The registry entries are then removed and
            // the close is announced for the id, even when nothing matched.
            case CloseStream: {
                CallController controller = (CallController) this.mediaSession;
                if (peerId == controller.localPeerId) {
                    // -1 marks that no local stream is open, so later comparisons with localPeerId
                    // fail until makeLocalStream sets it again.
                    controller.localPeerId = -1;
                    if (controller.localStreamActive) {
                        controller.localStreamActive = false;
                        if (controller.cameraAvailable) {
                            controller.stopCamera();
                            controller.videoCapturer = null;
                            controller.videoTrack = null;
                            // The unlock with argument 2 runs only when a camera was in use; the
                            // unlock with 1 below runs whenever the local stream was active.
                            MultimediaToolsImpl.NativeUnlockDevices(2);
                        }
                        controller.audioTrack = null;
                        MultimediaToolsImpl.NativeUnlockDevices(1);
                    }
                } else if (peerId == controller.screenPeerId) {
                    controller.screenPeerId = -1;
                    ScreenSource screenSource = controller.screenSource;
                    if (screenSource != null) {
                        // Capture stops before the observers and the sink are detached from the
                        // source.
                        screenSource.stopCapture();
                        controller.screenSource.removeObserver(controller);
                        controller.screenSource.removeObserver(controller.screenObserver);
                        controller.screenTrack = null;
                        controller.screenSource.removeObserver(controller.screenFrameSink);
                        controller.screenFrameSink = null;
                    }
                } else {
                    PeerControl peer = controller.peers.get(peerId);
                    if (peer != null) {
                        peer.close();
                        controller.peers.remove(peerId);
                    }
                }
                // These removals run in every branch, so a peer id is dropped from the registry
                // even if no stream or peer matched it.
                TrackRegistry.getInstance().videoTracks.remove(peerId);
                TrackRegistry.getInstance().trackSinks.remove(peerId);
                controller.notifyStreamClosed(peerId);
                break;
            }
            case OpenScreen: {
                // Open-screen and close-screen requests for an unknown peer id are ignored.
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    peer.openScreen();
                }
                break;
            }
            case CloseScreen: {
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    peer.closeScreen();
                }
                break;
            }
            // Asks the user for screen-capture permission through the system
            // MediaProjectionManager intent and waits for the result. When the request is granted,
            // the capture service starts and a ScreenCapturerAndroid is built from the result
            // intent, initialised and started at the display size. A refusal changes nothing and
            // posts no event.
            case ShareScreen: {
                ScreenShareSource screenSource =
                        (ScreenShareSource) ((CallController) this.mediaSession).screenSource;
                App.startActivityAndWait(((MediaProjectionManager) App.sActivity.getApplication()
                        .getSystemService("media_projection")).createScreenCaptureIntent(), true, 9000);
                // -1 is Android's Activity.RESULT_OK, so any other code, such as a cancel, skips
                // the capture setup.
                if (App.sActivityResultCode == -1) {
                    Intent intent = App.sActivityResultData;
                    ScreenShareService.startAndWait(App.sActivity, 5000);
                    screenSource.capturer = new ScreenCapturerAndroid(intent, new ProjectionCallback());
                    // The texture helper runs on its own thread named CaptureThread and shares the
                    // EGL context held in TrackRegistry.
                    SurfaceTextureHelper helper = SurfaceTextureHelper.create("CaptureThread",
                            TrackRegistry.getInstance().eglBase.getEglBaseContext());
                    screenSource.capturer.initialize(helper, App.sActivity.getApplicationContext(),
                            new CaptureObserver(screenSource));
                    DisplayMetrics metrics = new DisplayMetrics();
                    Display display = App.sActivity.getWindowManager().getDefaultDisplay();
                    display.getMetrics(metrics);
                    // In landscape at rotation 1, metrics of 2400 by 1080 become a capture size of
                    // 1080 by 2400.
                    int rotation = display.getRotation();
                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    // Rotations by 90 and 270 degrees swap the sides
                    if (rotation == 1 || rotation == 3) {
                        int swap = width;
                        width = height;
                        height = swap;
                    }
                    Size size = new Size(width, height);
                    // UpdatePeersStats reads this stored size; while it is null, rotation is not
                    // tracked.
                    screenSource.captureSize = size;
                    screenSource.capturer.startCapture(size.width, size.height, 0);
                }
                break;
            }
            // Only capture stops here; the observers, the sink and the screen track stay attached
            // until the screen stream is closed.
            case UnshareScreen:
                ((CallController) this.mediaSession).screenSource.stopCapture();
                break;
            // The flags mean muted, so each track is enabled with the inverse value. For the local
            // peer, audio always follows the flag, and video, when a camera exists, also stops or
            // restarts the camera. For the screen peer only the video flag applies. For any other
            // id nothing changes locally, but the OnMute event is still posted with both flags.
            case Mute: {
                CallController controller = (CallController) this.mediaSession;
                if (peerId == controller.localPeerId) {
                    controller.audioTrack.setEnabled(!audio);
                    if (controller.cameraAvailable) {
                        controller.videoTrack.setEnabled(!video);
                        if (video) {
                            controller.stopCamera();
                            // UpdatePeersStats calls updateMutedVideo again while this counter is
                            // positive and the track stays disabled; -1 on unmute turns that off.
                            controller.cameraStopTicks = 2;
                            controller.updateMutedVideo();
                        } else {
                            StreamEvent.CaptureDevice device = controller.captureDevice;
                            // Unmuting restarts the last capture device, and stays dark if that
                            // device is None.
                            if (device != StreamEvent.CaptureDevice.None) {
                                controller.cameraStopTicks = -1;
                                controller.startCamera(device);
                            }
                        }
                    }
                } else if (peerId == controller.screenPeerId) {
                    MediaStreamTrack screenTrack = controller.screenTrack;
                    if (screenTrack != null) {
                        screenTrack.setEnabled(!video);
                    }
                }
                StreamEvent evt = new StreamEvent();
                evt.type = StreamEvent.StreamEventType.OnMute;
                evt.peerId = peerId;
                evt.audioMuted = audio;
                evt.videoMuted = video;
                controller.postEvent(evt);
                break;
            }
            // The remote offer must be set before an answer is created, because WebRTC builds the
            // answer from it. An unknown peer id is ignored.
            case SDPOffer: {
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    peer.setRemoteOffer(new SessionDescription(SessionDescription.Type.OFFER, sdp));
                    peer.createAnswer();
                }
                break;
            }
            case SDPAnswer: {
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    peer.setRemoteAnswer(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
                break;
            }
            case ICECandidate: {
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    // The candidate line travels in the "sdp" key. A missing sdpMid becomes null
                    // and a missing index becomes 0.
                    peer.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, sdp));
                }
                break;
            }
            case SetMediaInfo: {
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    // Keys absent from the payload leave their fields at the values a new
                    // MediaInfo starts with.
                    peer.setMediaInfo(mediaInfo);
                }
                break;
            }
            case SetMediaProfile: {
                PeerControl peer = ((CallController) this.mediaSession).peers.get(peerId);
                if (peer != null) {
                    peer.setMediaProfile(inVideoProfile, outVideoProfile);
                }
                break;
            }
            // Empties the track registry and releases its EGL base, closes every peer connection,
            // stops audio and posts OnShutdown.
            case Shutdown: {
                CallController controller = (CallController) this.mediaSession;
                TrackRegistry registry = TrackRegistry.getInstance();
                registry.videoTracks.clear();
                registry.trackSinks.clear();
                registry.eglBase.release();
                registry.eglBase = null;
                // Closing a peer does not remove its entry, so index-based iteration stays valid;
                // the map is emptied once afterwards.
                for (int i = 0; i < controller.peers.size(); i++) {
                    int key = controller.peers.keyAt(i);
                    controller.peers.get(key).close();
                }
                controller.peers.clear();
                // The call's audio route ends with the session, as it does when the local stream closes.
                controller.stopAudio();
                StreamEvent evt = new StreamEvent();
                evt.type = StreamEvent.StreamEventType.OnShutdown;
                controller.postEvent(evt);
                break;
            }
            case SetCaptureDevice: {
                CallController controller = (CallController) this.mediaSession;
                // The camera restarts only when one exists and a different device is asked for.
                // For example, front to "backCamera" switches, while "frontCamera" again just
                // reports the current device.
                if (controller.cameraAvailable && controller.captureDevice != captureDevice) {
                    controller.stopCamera();
                    controller.startCamera(captureDevice);
                } else {
                    controller.notifyCaptureDevice();
                }
                break;
            }
            // Refreshes stats on every peer, adapts screen capture to a display rotation change,
            // and repeats the muted-video update while the camera is still counting down.
            case UpdatePeersStats: {
                CallController controller = (CallController) this.mediaSession;
                for (int i = 0; i < controller.peers.size(); i++) {
                    int key = controller.peers.keyAt(i);
                    controller.peers.get(key).updateStats();
                }
                ScreenSource screenSource = controller.screenSource;
                if (screenSource != null) {
                    ScreenShareSource shareSource = (ScreenShareSource) screenSource;
                    if (shareSource.captureSize == null) {
                        // Resetting to -1 while no capture size exists means the first check after
                        // capture starts sees a new rotation and sets the format.
                        shareSource.rotation = -1;
                    } else {
                        int rotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
                        if (shareSource.rotation != rotation) {
                            shareSource.rotation = rotation;
                            Size size = shareSource.captureSize;
                            int width = size.width;
                            int height = size.height;
                            // Rotations by 90 and 270 degrees swap the sides
                            if (rotation == 1 || rotation == 3) {
                                int swap = width;
                                width = height;
                                height = swap;
                            }
                            // With a stored 1080 by 2400 size and rotation now 1, capture switches
                            // to 2400 by 1080 at 30 frames per second; back at rotation 0 it
                            // returns to 1080 by 2400.
                            shareSource.capturer.changeCaptureFormat(width, height, 30);
                        }
                    }
                }
                if (controller.cameraAvailable) {
                    MediaStreamTrack videoTrack = controller.videoTrack;
                    // Runs only while the camera track exists, is disabled, and the countdown set
                    // by Mute is still positive.
                    if (videoTrack != null && !videoTrack.enabled() && controller.cameraStopTicks > 0) {
                        controller.updateMutedVideo();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps a device status to its wire string. Error is sent as "Error" with a capital letter, and
     * NotFound, or any status without a case, becomes "notFound".
     */
    public final String describeResult(StreamEvent.DeviceStatus t) {
        switch(t) {
            case Busy:
                return "busy";
            case Error:
                return "Error";
            case Unknown:
                return "unknown";
            case Acquired:
                return "acquired";
            default:
                return "notFound";
        }
    }

    /**
     * Keeps only the array entries that are objects with all three of "url", "username" and
     * "password", in their original order. Other entries are skipped, and an empty array yields an
     * empty list.
     */
    public final List<StreamEvent.IceServerInfo> parseIceServers(JSONArray serversJson) {
        List<StreamEvent.IceServerInfo> list = new ArrayList<>();
        final int len = serversJson.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = serversJson.optJSONObject(i);
            if(item == null || !(item.has("url") && item.has("username") && item.has("password"))) {
                continue;
            }
            StreamEvent.IceServerInfo info = new StreamEvent.IceServerInfo();
            info.url = item.optString("url");
            info.username = item.optString("username");
            info.password = item.optString("password");
            list.add(info);
        }
        return list;
    }

    /**
     * Used for audio profile keys as well as video ones. "off" maps to Mute, and any unlisted
     * string becomes Default.
     */
    public final StreamEvent.MediaProfile parseVideoProfile(String video) {
        switch (video) {
            case "low":
                return StreamEvent.MediaProfile.Low;
            case "high":
                return StreamEvent.MediaProfile.High;
            case "off":
                return StreamEvent.MediaProfile.Mute;
            default:
                return StreamEvent.MediaProfile.Default;
        }
    }

    /**
     * Maps wire names to command types and throws for any other name. "closeScreenStream" maps to
     * CloseScreen, not CloseStream. SetProximityState and any type without a case in sendMessage's
     * dispatch switch parse without error but do nothing.
     */
    public final StreamEvent.StreamEventType parseMessageType(String type) {
        switch (type) {
            case "receive":
                return StreamEvent.StreamEventType.Receive;
            case "makeScreenStream":
                return StreamEvent.StreamEventType.CreateScreenStream;
            case "makeLocalStream":
                return StreamEvent.StreamEventType.CreateLocalStream;
            case "closeMediaStream":
                return StreamEvent.StreamEventType.CloseStream;
            case "closeScreenStream":
                return StreamEvent.StreamEventType.CloseScreen;
            case "mute":
                return StreamEvent.StreamEventType.Mute;
            case "openScreenStream":
                return StreamEvent.StreamEventType.OpenScreen;
            case "setSDPOffer":
                return StreamEvent.StreamEventType.SDPOffer;
            case "setSDPAnswer":
                return StreamEvent.StreamEventType.SDPAnswer;
            case "setIceCandidate":
                return StreamEvent.StreamEventType.ICECandidate;
            case "startScreenSharing":
                return StreamEvent.StreamEventType.ShareScreen;
            case "stopScreenSharing":
                return StreamEvent.StreamEventType.UnshareScreen;
            case "setMediaInfo":
                return StreamEvent.StreamEventType.SetMediaInfo;
            case "setCaptureDevice":
                return StreamEvent.StreamEventType.SetCaptureDevice;
            case "setMediaProfile":
                return StreamEvent.StreamEventType.SetMediaProfile;
            case "setProximityState":
                return StreamEvent.StreamEventType.SetProximityState;
            case "shutdown":
                return StreamEvent.StreamEventType.Shutdown;
            case "connect":
                return StreamEvent.StreamEventType.Connect;
            case "updatePeersStats":
                return StreamEvent.StreamEventType.UpdatePeersStats;
            default:
                throw new IllegalStateException(
                        "Deserialize message: Unexpected message type: message.type = " + type);
        }
    }

    /**
     * One controller per instance, created with it. Every branch casts this field to
     * CallController, so whatever it is set to must be a CallController.
     */
    public final MediaSession mediaSession = new CallController();
}
