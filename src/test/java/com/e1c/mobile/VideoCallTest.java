package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import com.e1c.mobile.videocalls.RTCProcessImpl;

import app.webrtc.stream.CallController;
import app.webrtc.stream.RtcAudioManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCallTest.ShadowDevices.class)
public class VideoCallTest {
  @Implements(MultimediaToolsImpl.class)
  public static class ShadowDevices {
    @Implementation
    public static void NativeUnlockDevices(int devices) {
      NativeCalls.record("NativeUnlockDevices", devices);
    }
  }

  App app;
  RTCProcessImpl a, b;

  @Before
  public void start() {
    NativeCalls.calls.clear();
    app = Robolectric.buildActivity(App.class).setup().get();
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
    a = new RTCProcessImpl();
    b = new RTCProcessImpl();
  }

  /** Plays a native core: takes every event that is queued now. */
  static List<JSONObject> events(RTCProcessImpl core) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    CallController controller = (CallController) core.mediaSession;
    List<JSONObject> taken = new ArrayList<>();
    while (true) {
      synchronized (controller.events) {
        if (controller.events.isEmpty())
          return taken;
      }
      taken.add(new JSONObject(core.receiveMessage()));
    }
  }

  static JSONObject find(List<JSONObject> events, String type) {
    for (JSONObject event : events)
      if (event.optString("type").equals(type))
        return event;
    throw new AssertionError("no " + type + " in " + events);
  }

  static void send(RTCProcessImpl core, String json) {
    core.sendMessage(json);
  }

  /** A calls B: A's peer 2 is B, B's peer 7 is A; each side's signalling goes to the other. */
  void call() throws Exception {
    send(a, "{type:makeLocalStream, peerId:1}");
    send(b, "{type:makeLocalStream, peerId:1}");
    events(a);
    events(b);
    send(a, "{type:connect, peerId:2, localPeerId:1, connType:0, iceServers:[{url:'stun:stun.test', username:u, password:p}]}");
    send(b, "{type:receive, peerId:7, localPeerId:1, connType:0}");
    List<JSONObject> fromA = events(a);
    JSONObject offer = find(fromA, "onSDPOffer");
    JSONObject candidateA = find(fromA, "onIceCandidate");
    send(b, new JSONObject().put("type", "setSDPOffer").put("peerId", 7).put("sdp", offer.getString("sdp")).toString());
    List<JSONObject> fromB = events(b);
    send(a, new JSONObject().put("type", "setSDPAnswer").put("peerId", 2).put("sdp", find(fromB, "onSDPAnswer").getString("sdp")).toString());
    JSONObject candidateB = find(fromB, "onIceCandidate");
    send(a, new JSONObject(candidateB.toString()).put("type", "setIceCandidate").put("peerId", 2).toString());
    send(b, new JSONObject(candidateA.toString()).put("type", "setIceCandidate").put("peerId", 7).toString());
  }

  static void sendFrame(RTCProcessImpl core, int width, int height) {
    VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(width, height), 0, 0);
    ((CallController) core.mediaSession).videoSource.getCapturerObserver().onFrameCaptured(frame);
  }

  @Test
  public void localStreamIsReportedWithItsCameraAndMicrophone() throws Exception {
    send(a, "{type:makeLocalStream, peerId:1}");

    JSONObject stream = find(events(a), "onChangeMediaStream");
    assertEquals(1, stream.getInt("peerId"));
    assertEquals(1, stream.getInt("videoTrack"));
    assertEquals("acquired", stream.getString("webcamStatus"));
    assertEquals("acquired", stream.getString("micStatus"));
    assertEquals(640, stream.getInt("width"));
  }

  @Test
  public void callConnectsBothSidesAndAFrameReachesTheOtherSidesView() throws Exception {
    call();

    JSONObject atA = find(events(a), "onChangeMediaStream");
    JSONObject atB = find(events(b), "onChangeMediaStream");
    assertEquals(2, atA.getInt("videoTrack"));
    assertEquals(7, atB.getInt("videoTrack"));
    UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(30);
    view.addVideoTrack(atB.getInt("videoTrack"), true);
    sendFrame(a, 320, 240);

    assertEquals(320, view.renderer.getSize().width);
    assertEquals(240, view.renderer.getSize().height);
  }

  @Test
  public void shutdownOfOneSideIsAFailureOfTheOther() throws Exception {
    call();
    events(a);
    events(b);

    send(b, "{type:shutdown}");

    find(events(b), "onShutdown");
    assertEquals(2, find(events(a), "onMediaStreamFailure").getInt("peerId"));
  }

  @Test
  public void viewerShutdownEndsTheCallAudioRoute() throws Exception {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
    BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    bluetooth.setProfileProxy(BluetoothProfile.HEADSET, headset);
    shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
    send(b, "{type:receive, peerId:7, localPeerId:1, connType:0}");
    // Android hands the headset proxy over after getProfileProxy has returned.
    BluetoothProfile.ServiceListener proxyListener = ((CallController) b.mediaSession).audio.bluetooth.serviceListener;
    proxyListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    send(b, "{type:closeMediaStream, peerId:7}");
    send(b, "{type:shutdown}");

    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
    assertNull(((CallController) b.mediaSession).audio);
    assertFalse(bluetooth.hasActiveProfileProxy(BluetoothProfile.HEADSET));
    proxyListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void muteIsReportedAndAClosedLocalStreamUnlocksTheDevices() throws Exception {
    send(a, "{type:makeLocalStream, peerId:1}");
    events(a);

    send(a, "{type:mute, peerId:1, audio:true, video:false}");
    JSONObject mute = find(events(a), "onMute");
    assertTrue(mute.getBoolean("audio"));
    assertFalse(mute.getBoolean("video"));

    send(a, "{type:closeMediaStream, peerId:1}");
    assertEquals(1, find(events(a), "onCloseMediaStream").getInt("peerId"));
    assertEquals(Arrays.asList("NativeUnlockDevices(2)", "NativeUnlockDevices(1)"), NativeCalls.calls);
  }

  @Test
  public void statsOfReceivedVideoReportItsQuality() throws Exception {
    call();
    events(a);
    events(b);
    send(b, "{type:setMediaInfo, peerId:7, width:320, height:240, frameRate:30}");

    sendFrame(a, 320, 240);
    send(b, "{type:updatePeersStats}");

    List<JSONObject> fromB = events(b);
    assertEquals(320, find(fromB, "onMediaInfoChanged").getInt("width"));
    assertEquals("bad", find(fromB, "onVideoQualityChanged").getString("quality"));
  }

  @Test
  public void halfTheTargetSizeAtTheTargetRateIsAverageQuality() throws Exception {
    call();
    events(a);
    events(b);
    send(b, "{type:setMediaInfo, peerId:7, width:1280, height:720, frameRate:30}");

    // The first frame brings a stats report of its own; stats come every half second, so 15 more
    // frames are 30 fps.
    for (int i = 0; i < 16; i++)
      sendFrame(a, 640, 360);
    send(b, "{type:updatePeersStats}");

    String quality = null;
    for (JSONObject event : events(b))
      if (event.getString("type").equals("onVideoQualityChanged"))
        quality = event.getString("quality");
    assertEquals("average", quality);
  }

  @Test
  public void callAudioGoesToTheSpeakerUntilAHeadsetIsPlugged() throws Exception {
    send(a, "{type:makeLocalStream, peerId:1}");
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    assertTrue(audio.isSpeakerphoneOn());

    app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(RtcAudioManager.AudioDevice.WIRED_HEADSET, ((CallController) a.mediaSession).audio.selectedDevice);
  }
}
