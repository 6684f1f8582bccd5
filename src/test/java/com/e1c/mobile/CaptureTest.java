package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CaptureTest.ShadowCapture.class, CaptureTest.ShadowDeviceCamera.class})
public class CaptureTest {
  /** The native core: records the result and hands out the multimedia tools. */
  @Implements(CaptureActivity.class)
  public static class ShadowCapture extends org.robolectric.shadows.ShadowActivity {
    @Implementation
    public static void NativeOnResult(long handle, String path, String mimeType, int resultCode, String extra) {
      NativeCalls.record("NativeOnResult", handle, path != null && new File(path).exists(), mimeType, resultCode);
      lastPath = path;
    }

    @Implementation
    public static MultimediaToolsImpl NativeGetMultimediaToolsImpl(long handle) {
      return tools;
    }

    static MultimediaToolsImpl tools;
    static String lastPath;
  }

  /** The camera hardware: two picture sizes, autofocus, flash, and a JPEG frame for a picture. */
  @Implements(Camera.class)
  public static class ShadowDeviceCamera extends ShadowCamera {
    @RealObject Camera camera;

    @Implementation
    protected Camera.Parameters getParameters() {
      Camera.Parameters parameters = super.getParameters();
      if (parameters.get("test-device") == null) {
        parameters.set("test-device", "1");
        parameters.set("picture-size-values", "640x480,1280x960");
        parameters.set("preview-size-values", "640x480,320x240");
        parameters.set("focus-mode-values", "auto");
        parameters.set("flash-mode-values", "off,on,auto");
        super.setParameters(parameters);
      }
      return parameters;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      Bitmap frame = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
      frame.eraseColor(Color.RED);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
      jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
  }

  App app;

  @Before
  public void start() {
    NativeCalls.calls.clear();
    ShadowCapture.tools = new MultimediaToolsImpl();
    app = Robolectric.buildActivity(App.class).setup().get();
    for (int id = 0; id < 2; id++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = id;
      ShadowCamera.addCameraInfo(id, info);
    }
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  ActivityController<CaptureActivity> show(int mode, boolean startRecording) {
    CaptureActivity.show(11, mode, 0, 640, 480, 90, false, 2, "", ShadowCapture.lastPath = new File(
        app.getCacheDir(), "voice.m4a").getPath(), 0, false, 44100, 64000, startRecording, true, false, false);
    Intent started = shadowOf(app).getNextStartedActivity();
    ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, started).setup();
    idle();
    return capture;
  }

  @Test
  public void photoTakenAndAcceptedReportsItsJpeg() throws Exception {
    ActivityController<CaptureActivity> controller = show(0, false);
    CaptureActivity capture = controller.get();
    assertNotNull(capture.switchCameraButton);
    assertNotNull(capture.flashButton);

    View window = capture.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/capture.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    capture.captureButton.performClick();
    Camera camera = ((CameraOldImpl) capture.camera).camera;
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    for (int i = 0; i < 200 && capture.photoTask != null; i++) {
      Thread.sleep(10);
      idle();
    }
    capture.okButton.performClick();
    assertTrue(capture.isFinishing());
    controller.destroy();

    assertEquals(Arrays.asList("NativeOnResult(11, true, image/jpeg, 0)"), NativeCalls.calls);
    byte[] jpeg = Files.readAllBytes(new File(ShadowCapture.lastPath).toPath());
    int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(40, 30);
    assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
  }

  @Test
  public void closingTheCameraReportsACancel() {
    ActivityController<CaptureActivity> capture = show(0, false);

    capture.get().closeButton.performClick();
    capture.destroy();

    assertEquals(Arrays.asList("NativeOnResult(11, false, null, 1)"), NativeCalls.calls);
  }

  @Test
  public void nightModeSwitchKeepsTheScreenSoOnlyTheCancelIsReported() {
    ActivityController<CaptureActivity> capture = show(0, false);
    Configuration night = new Configuration(capture.get().getResources().getConfiguration());
    night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;

    capture.configurationChange(night);
    capture.get().closeButton.performClick();
    capture.destroy();

    assertEquals(Arrays.asList("NativeOnResult(11, false, null, 1)"), NativeCalls.calls);
  }

  @Test
  public void videoRecordedAndAcceptedReportsItsFile() {
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
        ShadowCamcorderProfile.createProfile(10, 2, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
    ActivityController<CaptureActivity> controller = show(2, false);
    CaptureActivity capture = controller.get();

    capture.captureButton.performClick();
    assertTrue(capture.isRecording);
    capture.captureButton.performClick();
    capture.okButton.performClick();
    controller.destroy();

    assertEquals(Arrays.asList("NativeOnResult(11, true, video/mp4, 0)"), NativeCalls.calls);
    assertTrue(ShadowCapture.lastPath.endsWith(".mp4"));
  }

  @Test
  public void audioRecordedThroughTheMultimediaToolsReportsItsFile() {
    ActivityController<CaptureActivity> controller = show(1, true);
    CaptureActivity capture = controller.get();
    assertTrue(capture.isRecording);
    assertNotNull(ShadowCapture.tools.recorder);

    capture.captureButton.performClick();
    controller.destroy();

    assertEquals(null, ShadowCapture.tools.recorder);
    assertEquals(Arrays.asList("NativeOnResult(11, false, audio/mp4, 0)"), NativeCalls.calls);
  }

  @Test
  public void captureSizeKeepsTheRequestedAspectRatioInBothBackends() {
    CameraNewImpl camera2 = new CameraNewImpl();
    camera2.requestedWidth = 1000;
    camera2.requestedHeight = 750;
    assertEquals(new Size(960, 720), camera2.chooseSize(new Size[] {new Size(1024, 576), new Size(960, 720)}));

    Camera device = Camera.open(0);
    CameraOldImpl legacy = new CameraOldImpl();
    legacy.requestedWidth = 1000;
    legacy.requestedHeight = 750;
    Camera.Size picked = legacy.findBestPictureSize(Arrays.asList(device.new Size(1024, 576), device.new Size(960, 720)));
    assertEquals(960, picked.width);
    device.release();
  }

  @Test
  public void recordingTimeShowsHoursFromTwelveOn() {
    CaptureActivity capture = show(0, false).get();

    assertEquals("12:05:00", capture.formatTime((12 * 60 + 5) * 60000L));
    assertEquals("01:15", capture.formatTime(75000));
  }

  @Test
  public void cameraQueriesAnswerFromTheDevice() {
    assertTrue(CaptureActivity.isCameraSupported());
    assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
    assertArrayEquals(new int[] {2, 640, 480, 1280, 960}, CaptureActivity.getSupportedCameraResolutions(0));
  }
}
