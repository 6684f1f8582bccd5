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
    public enum CameraFacing {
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
    public enum VolumeLevel {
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
        OnOpenStream,
        OnChangeStream,
        OnCloseStream,
        OnFailStream,
        OnLocalScreenSharing,
        OnRemoteScreenSharing,
        OnOpenScreen,
        OnCloseScreen,
        OnMute,
        OnSDPOffer,
        OnSDPAnswer,
        OnICECandidate,
        OnMediaInfo,
        OnQuality,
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
    public static class Resolution {
        public int width = 0;
        public int height = 0;
        public int fps = 0;
        public boolean enabled = false;
    }

    /**
     * Stream information
     */
    public static class StreamInfo {
        public String id;
        public String kind;
        public String label;
    }

    public int index = 0;                                               // Stream Index
    public int count = 0;                                              // Stream count
    public int level = 0;                                             // Stream level
    public long timestamp = 0;                                       // Stream timestamp
    public CameraFacing camera = CameraFacing.None;                 //  Camera Facing
    public DeviceStatus status = DeviceStatus.Unknown;             // Device Status
    public DeviceStatus peerStatus = DeviceStatus.Unknown;        // Peer device status
    public Quality quality = new Quality();                      // Stream Quality
    public Resolution resolution = new Resolution();            // Stream Resolution
    public VolumeLevel muteMode = VolumeLevel.Default;         // Stream VolumeLevel
    public VolumeLevel prevMute = VolumeLevel.Default;        // Stream VolumeLevel
    public int frameCount = 0;                               // Stream frameCount
    public boolean talking = false;                         // Stream talking
    public boolean sharing = false;                        // Stream sharing
    public boolean remote = false;                        // Stream remoting
    public boolean closed = false;                       // Stream closed flag
    public boolean speaking = false;                    // Stream speaking
    public ConnectionType connectionType = ConnectionType.RTCCT_P2P; // Stream Connection Type P2P by default
    public String streamId;       // Stream identifier
    public String trackId;
}
