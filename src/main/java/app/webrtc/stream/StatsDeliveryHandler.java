package app.webrtc.stream;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

// Reports peer talking state, remote video resolution and stream quality from inbound RTP stats
public final class StatsDeliveryHandler implements RTCStatsCollectorCallback {
    public final PeerConnectionClient owner;

    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        PeerConnectionClient pcc = owner;

        Objects.requireNonNull(pcc);
        StreamEvent event;
        String videoStreamRTCStats = "";
        String audioStreamRTCStats = "";
        Map<String, RTCStats> map = rtcStatsReport.getStatsMap();
        Set<String> keySet = map.keySet();
        // The last matching key wins, so with several inbound streams of one kind only one is
        // read.
        for (String id : keySet) {
            if (id.contains("RTCInboundRTPVideoStream")) {
                videoStreamRTCStats = id;
            }
            if (id.contains("RTCInboundRTPAudioStream")) {
                audioStreamRTCStats = id;
            }
        }
        Long frames;
        Integer width;
        Integer height;
        // An empty id means the report held no inbound audio stream.
        if (!audioStreamRTCStats.equals("")) {
            Double lvl = null;
            // A missing member or track throws NullPointerException, which leaves lvl null and
            // skips the talking update.
            try {
                RTCStats inboundRTPAudioStream = map.get(audioStreamRTCStats);
                Map<String, Object> audioMembers = inboundRTPAudioStream.getMembers();
                String id = audioMembers.get("trackId").toString();
                RTCStats track = map.get(id);
                audioMembers = track.getMembers();
                String level = audioMembers.get("audioLevel").toString();
                lvl = Double.parseDouble(level);
            } catch (NullPointerException e) {
            }

            if (lvl != null) {
                // Audio level above 0.05 counts as talking; 0.05 itself does not.
                boolean isTalking = lvl > 0.05;
                // connectedOnce holds the last reported talking state, so an event goes out only
                // on a change.
                if (pcc.connectedOnce != isTalking) {
                    pcc.connectedOnce = isTalking;
                    pcc.sharing = false;

                    // StreamEvent.OnPeerTalking
                    CallController  manager = (CallController) pcc.callback;
                    int index = pcc.id;
                    Objects.requireNonNull(manager);
                    event = new StreamEvent();
                    event.type = StreamEvent.StreamEventType.OnPeerTalking;
                    event.peerId = index;
                    event.speaking = isTalking;
                    manager.postEvent(event);
                } else if (pcc.connectedOnce && !pcc.sharing) {
                    pcc.sharing = true;

                    // StreamEvent.OnPeerTalking
                    CallController  manager = (CallController) pcc.callback;
                    int index = pcc.id;
                    Objects.requireNonNull(manager);
                    event = new StreamEvent();
                    event.type = StreamEvent.StreamEventType.OnPeerTalking;
                    event.peerId = index;
                    event.speaking = true;
                    manager.postEvent(event);
                }
            }
        }

        Integer videoFrameWidth = null;
        Integer videoFrameHeight = null;
        // An empty id means the report held no inbound video stream.
        if (!videoStreamRTCStats.equals("")) {
            try {
                RTCStats inboundRTPVideoStream = map.get(videoStreamRTCStats);
                Map<String, Object> videoMembers = inboundRTPVideoStream.getMembers();
                String id = videoMembers.get("trackId").toString();
                RTCStats track = map.get(id);
                videoMembers = track.getMembers();
                videoFrameWidth = Integer.parseInt(Objects.requireNonNull(videoMembers.get("frameWidth")).toString());
                videoFrameHeight = Integer.parseInt(videoMembers.get("frameHeight").toString());
                frames = Long.parseLong(videoMembers.get("framesDecoded").toString());
            } catch (NullPointerException e) {
                frames = null;
                width = null;
                height = null;
                videoFrameHeight = width;
                videoFrameWidth = height;
            }
            width = videoFrameWidth;
            height = videoFrameHeight;
            if (width != null && height != null && frames != null) {
                // Delta of decoded frames divided by 0.5; for example 2 new frames give 4.0.
                double framesInSecond = (double)(frames.longValue() - pcc.startTime) / 0.5;
                // startTime holds the previous framesDecoded count for the next delta.
                pcc.startTime = frames;
                // Each report with no new frames adds 0.5 up to 4.0; any new frame resets it to 0.
                if (framesInSecond == 0.0) {
                    if (pcc.bitrate < 4.0) {
                        pcc.bitrate += 0.5;
                    }
                } else {
                    pcc.bitrate = 0.0;
                }

                int txMode;
                // In Mute mode the size is forced to 0x0 so the stored resolution follows the
                // muted state.
                if (pcc.currentMode == StreamEvent.MediaProfile.Mute) {
                    width = 0;
                    height = 0;
                }
                // txMode is 0 only when not muted and no frames arrived; then the resolution
                // update is held back.
                if (pcc.currentMode != StreamEvent.MediaProfile.Mute && !(framesInSecond > 0.0)) {
                    txMode = 0;
                } else {
                    txMode = 1;
                }
                if (pcc.defaultResolution.width != width.intValue() || pcc.defaultResolution.height != height.intValue()) {
                    if (txMode != 0) {
                        pcc.defaultResolution.width = width.intValue();
                        pcc.defaultResolution.height = height.intValue();
                        ((CallController) pcc.callback).updateResolution(pcc.id, pcc.remoteStream, width.intValue(), height.intValue());
                    }
                }
                StreamEvent.Quality newStats = new StreamEvent.Quality();
                newStats.level = pcc.stats.level;
                // Stalled once bitrate reaches 4.0, that is after eight reports in a row with no
                // new frames.
                newStats.stalled = pcc.bitrate >= 4.0;
                // A zero target width, height or fps would divide by zero, so the previous level
                // is kept.
                if (!(pcc.resolution.width == 0 || pcc.resolution.height == 0 || pcc.resolution.frameRate == 0)) {
                    // The smaller side ratio in percent, e.g. 640/1280 gives 50.
                    double percentResW = Math.min(
                            width.intValue() / (double) pcc.resolution.width,
                            height.intValue() / (double) pcc.resolution.height) * 100.0d;
                    // Received frame rate relative to the target, e.g. 15 fps over 30 gives 0.5.
                    double percentFps = framesInSecond / ((double) pcc.resolution.frameRate);
                    double total = percentResW * percentFps;
                    newStats.level = StreamEvent.Quality.QualityLevel.Good;
                    // Below 60 is Average and below 30 is Bad; 60 or more stays Good.
                    if (total < 60.0d) {
                        newStats.level = StreamEvent.Quality.QualityLevel.Average;
                    }
                    if (total < 30.0d) {
                        newStats.level = StreamEvent.Quality.QualityLevel.Bad;
                    }
                }
                // OnQuality is dispatched only when the level or the stalled flag changes.
                if (pcc.stats.level != newStats.level || pcc.stats.stalled != newStats.stalled) {
                    pcc.stats = newStats;

                    CallController manager = (CallController) pcc.callback;
                    int index = pcc.id;
                    Objects.requireNonNull(manager);
                    event = new StreamEvent();
                    event.type = StreamEvent.StreamEventType.OnVideoQualityChanged;
                    event.peerId = index;
                    event.quality = newStats;
                    manager.postEvent(event);
                }
            }
        }

    }

    /**
     * owner must be non-null; onStatsDelivered throws otherwise.
     */
    public StatsDeliveryHandler(PeerConnectionClient peerConnectionClient) {
        this.owner = peerConnectionClient;
    }
}
