package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.e1c.mobile.videocalls.RTCProcessImpl;

import app.webrtc.stream.CallController;
import app.webrtc.stream.core.ScreenShareSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSharingTest {
  App app;
  RTCProcessImpl a, b;
  final List<JSONObject> fromA = new ArrayList<>(), fromB = new ArrayList<>();

  @Before
  public void start() throws Exception {
    app = Robolectric.buildActivity(App.class).setup().get();
    a = new RTCProcessImpl();
    b = new RTCProcessImpl();
    // A shares its screen stream 3 with B over the "desktop" channel; A's peer 2 is B, B's peer 7 is A.
    a.sendMessage("{type:makeScreenStream, peerId:3}");
    a.sendMessage("{type:connect, peerId:2, localPeerId:3, connType:3}");
    b.sendMessage("{type:receive, peerId:7, localPeerId:5, connType:3}");
    JSONObject offer = wait(fromA, a, "onSDPOffer");
    b.sendMessage(new JSONObject().put("type", "setSDPOffer").put("peerId", 7).put("sdp", offer.getString("sdp")).toString());
    a.sendMessage(new JSONObject().put("type", "setSDPAnswer").put("peerId", 2)
        .put("sdp", wait(fromB, b, "onSDPAnswer").getString("sdp")).toString());
    a.sendMessage(new JSONObject(wait(fromB, b, "onIceCandidate").toString()).put("type", "setIceCandidate").put("peerId", 2).toString());
    b.sendMessage(new JSONObject(wait(fromA, a, "onIceCandidate").toString()).put("type", "setIceCandidate").put("peerId", 7).toString());
  }

  /** Plays a native core: takes its events until one of the type comes, the main thread running meanwhile. */
  static JSONObject wait(List<JSONObject> taken, RTCProcessImpl core, String type) throws Exception {
    app.webrtc.stream.CallController controller = (app.webrtc.stream.CallController) core.mediaSession;
    for (int i = 0; i < 500; i++) {
      for (JSONObject event : taken)
        if (event.getString("type").equals(type)) {
          taken.remove(event);
          return event;
        }
      shadowOf(Looper.getMainLooper()).idle();
      boolean empty;
      synchronized (controller.events) {
        empty = controller.events.isEmpty();
      }
      if (empty)
        Thread.sleep(10);
      else
        taken.add(new JSONObject(core.receiveMessage()));
    }
    throw new AssertionError("no " + type + " in " + taken);
  }

  static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Starts sharing as the native core does, from its own thread, gives the capture consent and
   * runs the foreground service that the app starts for the capture, as Android does: the capture
   * waits until the service is in the foreground.
   */
  ScreenShareService share() throws Exception {
    Thread nativeThread = new Thread(() -> a.sendMessage("{type:startScreenSharing}"));
    nativeThread.start();
    until(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult consent = shadowOf(app).getNextStartedActivityForResult();
    shadowOf(app).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
    until(() -> shadowOf(app).peekNextStartedService() != null);
    ScreenShareSource screen = (ScreenShareSource) ((CallController) a.mediaSession).screenSource;
    assertNull(screen.captureSize);
    ScreenShareService service = Robolectric.buildService(ScreenShareService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    nativeThread.join(5000);
    assertNotNull(screen.captureSize);
    return service;
  }

  @Test
  public void captureRunsInAForegroundServiceUntilSharingStops() throws Exception {
    ScreenShareService service = share();
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    a.sendMessage("{type:stopScreenSharing}");

    assertEquals(ScreenShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void sharedScreenIsOpenedAndShownOnTheOtherSideUntilSharingStops() throws Exception {
    share();
    assertTrue(wait(fromA, a, "onLocalScreenSharing").getBoolean("enabled"));
    assertTrue(wait(fromB, b, "onRemoteScreenSharing").getBoolean("enabled"));

    b.sendMessage("{type:openScreenStream, peerId:7}");
    JSONObject open = wait(fromB, b, "onOpenScreen");
    UIRTCScreenRendererView view = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(40);
    view.setScreenTrack(open.getLong("videoTrack"));
    until(() -> view.getBackground() instanceof BitmapDrawable);

    Bitmap shown = ((BitmapDrawable) view.getBackground()).getBitmap();
    assertEquals(open.getInt("width"), shown.getWidth());
    assertEquals(open.getInt("height"), shown.getHeight());
    int pixel = shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1);
    assertEquals(Color.green(pixel), Color.red(pixel), 2);

    a.sendMessage("{type:stopScreenSharing}");
    assertFalse(wait(fromA, a, "onLocalScreenSharing").getBoolean("enabled"));
    assertEquals(7, wait(fromB, b, "onCloseScreen").getInt("peerId"));
  }

  @Test
  public void viewerClosingTheScreenStopsItsFrames() throws Exception {
    share();
    wait(fromB, b, "onRemoteScreenSharing");
    b.sendMessage("{type:openScreenStream, peerId:7}");
    wait(fromB, b, "onOpenScreen");
    app.webrtc.stream.DataChannelSession sharing = (app.webrtc.stream.DataChannelSession)
        ((app.webrtc.stream.PeerConnectionClient) ((app.webrtc.stream.CallController) a.mediaSession).peers.get(2)).screenChannel;
    until(() -> sharing.dirty);

    b.sendMessage("{type:closeScreenStream, peerId:7}");

    assertEquals(7, wait(fromB, b, "onCloseScreen").getInt("peerId"));
    until(() -> !sharing.dirty);
  }
}
