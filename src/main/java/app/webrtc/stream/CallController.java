package app.webrtc.stream;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.SparseArray;

import com.e1c.mobile.App;

import app.webrtc.stream.core.ScreenFrameSink;
import app.webrtc.stream.core.ScreenShareSource;
import app.webrtc.stream.core.ScreenSource;
import app.webrtc.stream.core.TrackRegistry;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The state of one call for RTCProcessImpl: the factory, the local camera, microphone and screen
 * tracks, the peers, the audio route, and the queue of events for the native core
 * (receiveMessage takes them one by one).
 */
public class CallController implements MediaSession, ClientCallback, StreamController, Listener {
    public final Semaphore eventSignal = new Semaphore(0);
    public final Queue<StreamEvent> events = new ArrayDeque<>();
    public final SparseArray<PeerControl> peers = new SparseArray<>();
    public final PeerConnectionFactory factory;

    public int localPeerId = -1;
    public int screenPeerId = -1;
    public boolean cameraAvailable;
    public boolean localStreamActive;
    public int cameraStopTicks;
    public StreamEvent.CaptureDevice captureDevice = StreamEvent.CaptureDevice.None;
    public Size captureSize = new Size(640, 480);

    public VideoSource videoSource;
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public VideoTrack screenTrack;
    public VideoCapturer videoCapturer;

    public ScreenSource screenSource = new ScreenShareSource();
    public FrameBuffer screenObserver = new FrameBuffer();
    public ScreenFrameSink screenFrameSink;
    public RtcAudioManager audio;

    public CallController() {
        Context context = App.sActivity.getApplicationContext();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        TrackRegistry registry = TrackRegistry.getInstance();
        if (registry.eglBase == null)
            registry.eglBase = EglBase.create();
        cameraAvailable = new Camera1Enumerator(false).getDeviceNames().length > 0;
    }

    public void postEvent(StreamEvent event) {
        synchronized (events) {
            events.add(event);
        }
        eventSignal.release();
    }

    public StreamEvent event(StreamEvent.StreamEventType type, int peerId) {
        StreamEvent event = new StreamEvent();
        event.type = type;
        event.peerId = peerId;
        return event;
    }

    /** The microphone track, with the call's audio route, and the camera track when there is a camera. */
    public void ensureLocalTracks() {
        if (audioTrack == null) {
            audioTrack = factory.createAudioTrack("audio", factory.createAudioSource(new MediaConstraints()));
            startAudio();
        }
        if (cameraAvailable && videoTrack == null) {
            videoSource = factory.createVideoSource(false);
            videoTrack = factory.createVideoTrack("video", videoSource);
        }
        localStreamActive = true;
    }

    public void startCamera(StreamEvent.CaptureDevice device) {
        captureDevice = device;
        Camera1Enumerator cameras = new Camera1Enumerator(false);
        String name = null;
        for (String candidate : cameras.getDeviceNames())
            if (name == null && (device == StreamEvent.CaptureDevice.FrontCamera ? cameras.isFrontFacing(candidate)
                    : cameras.isBackFacing(candidate)))
                name = candidate;
        if (device != StreamEvent.CaptureDevice.None && name != null && videoSource != null) {
            videoCapturer = cameras.createCapturer(name, null);
            videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread",
                    TrackRegistry.getInstance().eglBase.getEglBaseContext()),
                    App.sActivity.getApplicationContext(), videoSource.getCapturerObserver());
            videoCapturer.startCapture(captureSize.width, captureSize.height, 30);
        }
        notifyCaptureDevice();
    }

    public void stopCamera() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException ignored) {
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
    }

    /** With the camera stopped, a frame keeps the muted (black) video going while the ticks last. */
    public void updateMutedVideo() {
        if (videoSource == null || cameraStopTicks <= 0)
            return;
        cameraStopTicks--;
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(captureSize.width, captureSize.height), 0, System.nanoTime());
        videoSource.getCapturerObserver().onFrameCaptured(frame);
        frame.release();
    }

    public void notifyStreamCreated(int peerId) {
        postEvent(event(StreamEvent.StreamEventType.OnNewMediaStream, peerId));
    }

    public void notifyStreamClosed(int peerId) {
        if (audioTrack == null)
            stopAudio();
        postEvent(event(StreamEvent.StreamEventType.OnCloseMediaStream, peerId));
    }

    public void notifyCaptureDevice() {
        StreamEvent event = event(StreamEvent.StreamEventType.OnChangeCaptureDevice, localPeerId);
        event.captureDevice = captureDevice;
        postEvent(event);
    }

    public void updateResolution(int peerId, MediaStream stream, int width, int height) {
        StreamEvent event = event(StreamEvent.StreamEventType.OnMediaInfoChanged, peerId);
        event.mediaInfo.width = width;
        event.mediaInfo.height = height;
        postEvent(event);
    }

    /** The first frame of a remote video: its size is reported from fresh stats. */
    public void onFirstFrame() {
        for (int i = 0; i < peers.size(); i++)
            peers.valueAt(i).updateStats();
    }

    @Override
    public void addRemoteStream(int id, MediaStream stream, int width, int height) {
        StreamEvent event = event(StreamEvent.StreamEventType.OnChangeStream, id);
        if (!stream.videoTracks.isEmpty()) {
            VideoTrack track = stream.videoTracks.get(0);
            TrackRegistry.getInstance().videoTracks.put(id, track);
            track.addSink(new FirstFrameRelay(this));
            event.videoTrack = id;
            event.webcamStatus = StreamEvent.DeviceStatus.Acquired;
        } else {
            event.webcamStatus = StreamEvent.DeviceStatus.NotFound;
        }
        event.micStatus = stream.audioTracks.isEmpty() ? StreamEvent.DeviceStatus.NotFound : StreamEvent.DeviceStatus.Acquired;
        event.mediaInfo.width = width;
        event.mediaInfo.height = height;
        postEvent(event);
    }

    @Override
    public void removeStream(int id) {
        if (TrackRegistry.getInstance().videoTracks.get(id) != null) {
            TrackRegistry.getInstance().videoTracks.remove(id);
            postEvent(event(StreamEvent.StreamEventType.OnCloseMediaStream, id));
        }
    }

    @Override
    public void sendDescription(int id, SessionDescription description, boolean isOffer) {
        StreamEvent event = event(isOffer ? StreamEvent.StreamEventType.OnSDPOffer : StreamEvent.StreamEventType.OnSDPAnswer, id);
        event.sdp = description.description;
        postEvent(event);
    }

    /** The local screen share started (Listener of the screen source). */
    @Override
    public void start() {
        StreamEvent event = event(StreamEvent.StreamEventType.OnLocalScreenSharing, screenPeerId);
        event.sharingEnabled = true;
        postEvent(event);
    }

    @Override
    public void stop() {
        StreamEvent event = event(StreamEvent.StreamEventType.OnLocalScreenSharing, screenPeerId);
        event.sharingEnabled = false;
        postEvent(event);
    }

    /**
     * The call's audio route: in-call mode with audio focus, to the earpiece, the wired headset
     * while one is plugged in, or a Bluetooth headset, else the speaker.
     */
    public void startAudio() {
        Context context = App.sActivity.getApplicationContext();
        final RtcAudioManager route = audio = new RtcAudioManager();
        route.mode = route.audioManager.getMode();
        route.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        route.audioManager.requestAudioFocus(AudioFocusListener.INSTANCE, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        route.earpieceAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        route.wiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                route.wiredHeadsetPlugged = route.wiredHeadsetOn = intent.getIntExtra("state", 0) == 1;
                route.updateAudioDevice();
            }
        };
        context.registerReceiver(route.wiredReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        route.bluetooth.start();
        route.updateAudioDevice();
    }

    public void stopAudio() {
        RtcAudioManager route = audio;
        if (route == null)
            return;
        audio = null;
        Context context = App.sActivity.getApplicationContext();
        context.unregisterReceiver(route.wiredReceiver);
        route.bluetooth.stopSco();
        if (route.bluetooth.receiver != null)
            context.unregisterReceiver(route.bluetooth.receiver);
        // The headset proxy is handed back, and NONE drops a proxy that arrives later.
        if (route.bluetooth.headset != null)
            route.bluetooth.adapter.closeProfileProxy(BluetoothProfile.HEADSET, route.bluetooth.headset);
        route.bluetooth.state = RtcAudioManager.BluetoothManager.BluetoothState.NONE;
        route.setSpeakerphoneOn(false);
        route.audioManager.abandonAudioFocus(AudioFocusListener.INSTANCE);
        route.audioManager.setMode(route.mode);
    }
}
