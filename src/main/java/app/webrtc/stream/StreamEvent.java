package app.webrtc.stream;

/*
 * WebRTC Camera Stream Event Description Class
 * */
public class StreamEvent {

    /* possible connection methods WebRTC */
    public enum ConnectionType {
        RTCCT_P2P,
        RTCCT_Server_Send,
        RTCCT_Server_Receive,
        RTCCT_P2P_ShareV1
    }

    /* Possible video sources WebRTC */
    public enum CaptureDevice {
        None,
        FrontCamera,
        BackCamera
    }

    /* List of Captured Device Statuses */
    public enum DeviceStatus {
        Unknown,
        NotFound,
        Error,
        Busy,
        Acquired
    }

    /**
     * Mute makes StatsDeliveryHandler report a 0x0 remote resolution.
     */
    public enum MediaProfile {
        Mute,
        Low,
        Default,
        High
    }

    /* Possible WebRTC event types */
    public enum StreamEventType {
        CreateLocalStream,
        CreateScreenStream,
        Connect,
        Receive,
        CloseStream,
        OpenScreen,
        CloseScreen,
        ShareScreen,
        UnshareScreen,
        Mute,
        SDPOffer,
        SDPAnswer,
        ICECandidate,
        SetMediaInfo,
        SetMediaProfile,
        Shutdown,
        SetCaptureDevice,
        SetProximityState,
        UpdatePeersStats,
        OnNewMediaStream,
        OnChangeStream,
        OnCloseMediaStream,
        OnMediaStreamFailure,
        OnLocalScreenSharing,
        OnRemoteScreenSharing,
        OnOpenScreen,
        OnCloseScreen,
        OnMute,
        OnSDPOffer,
        OnSDPAnswer,
        OnIceCandidate,
        OnMediaInfoChanged,
        OnVideoQualityChanged,
        OnShutdown,
        OnChangeCaptureDevice,
        OnPeerTalking
    }

    /* Event type */
    public StreamEventType type;

    /**
     * Quality status codes
     */
    public static class Quality {

        /**
         * Quality level
         */
        public enum QualityLevel {
            Good,
            Average,
            Bad
        }

        /**
         * Defaults to Good and not stalled until stats show otherwise.
         */
        public QualityLevel level = QualityLevel.Good;
        public boolean stalled = false;
    }

    /**
     * All zero means unset; StatsDeliveryHandler skips quality scoring while width, height or fps
     * is 0.
     */
    public static class MediaInfo {
        public int width = 0;
        public int height = 0;
        public int frameRate = 0;
        public boolean defaultProfile = false;
    }

    /**
     * Stream information
     */
    public static class IceServerInfo {
        public String url;
        public String username;
        public String password;
    }

    public int peerId = 0;                                              // Stream Index
    public int count = 0;                                              // Stream count
    public int level = 0;                                             // Stream level
    public long timestamp = 0;                                       // Stream timestamp
    public CaptureDevice captureDevice = CaptureDevice.None;        //  Camera Facing
    public DeviceStatus webcamStatus = DeviceStatus.Unknown;       // Camera status
    public DeviceStatus micStatus = DeviceStatus.Unknown;         // Microphone status
    public Quality quality = new Quality();                      // Stream Quality
    public MediaInfo mediaInfo = new MediaInfo();               // Stream Resolution
    public MediaProfile muteMode = MediaProfile.Default;       // Stream VolumeLevel
    public MediaProfile prevMute = MediaProfile.Default;      // Stream VolumeLevel
    public int frameCount = 0;                               // Stream frameCount
    public boolean talking = false;                         // Stream talking
    public boolean sharingEnabled = false;                 // Stream sharing
    public boolean remote = false;                        // Stream remoting
    public boolean closed = false;                       // Stream closed flag
    public boolean speaking = false;                    // Stream speaking
    public ConnectionType connectionType = ConnectionType.RTCCT_P2P; // Stream Connection Type P2P by default
    public String streamId;       // Stream identifier
    public String trackId;
    public int videoTrack;        // Id of the stream's video track in TrackRegistry
    public int dpi;               // Screen density of a shared screen
    public String sdp;            // Session description or ICE candidate
    public String sdpMid;
    public int sdpMLineIndex;
    public boolean videoMuted;
    public boolean audioMuted;
}
