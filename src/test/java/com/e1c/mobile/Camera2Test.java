package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;

import camera.capture.support.CameraPreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Camera2Test.ShadowJpegReader.class)
public class Camera2Test {
  /** The camera hardware's side of the still reader: hands over a JPEG whose top-left quarter is red. */
  @Implements(ImageReader.class)
  public static class ShadowJpegReader extends ShadowImageReader {
    @Implementation
    protected Image acquireNextImage() {
      Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
      frame.eraseColor(Color.BLUE);
      Paint red = new Paint();
      red.setColor(Color.RED);
      new Canvas(frame).drawRect(0, 0, 320, 240, red);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      Image.Plane plane = new Image.Plane() {
        @Override public int getRowStride() { return 0; }
        @Override public int getPixelStride() { return 0; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg.toByteArray()); }
      };
      return new Image() {
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return 640; }
        @Override public int getHeight() { return 480; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Image.Plane[] getPlanes() { return new Image.Plane[] {plane}; }
        @Override public void close() {}
      };
    }
  }

  static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void camera2PreviewShowsTheControlsAndTheShutterRequestsAStill() throws Exception {
    App app = Robolectric.buildActivity(App.class).setup().get();
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    // A movable lens without continuous autofocus: the preview runs its own focus cycle.
    shadowOf(back).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
    shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(0x21, new Size(640, 480)).addOutputSize(0x22, new Size(640, 480)).build()); // HAL formats BLOB (JPEG), IMPLEMENTATION_DEFINED
    shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    CaptureActivity.cameraImplClass = null;

    CaptureActivity.show(11, 0, 0, 640, 480, 90, false, 2, "", null, 0, false, 0, 0, false, false, true, false);
    Intent started = shadowOf(app).getNextStartedActivity();
    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
    CameraNewImpl camera = (CameraNewImpl) capture.camera;
    until(() -> camera.cameraDevice != null);

    // The display gives the preview its surface.
    CameraPreviewView preview = camera.previewView;
    SurfaceTexture texture = new SurfaceTexture(0);
    preview.setSurfaceTexture(texture);
    preview.onSurfaceTextureAvailable(texture, 480, 640);
    until(() -> capture.captureButton != null);
    assertTrue(camera.isRecordingReady());
    assertNotNull(capture.flashButton);
    assertTrue(camera.backFacing);

    // The preview's focus cycle locks twice; no still is taken before the shutter.
    for (int state : new int[] {android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
        android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN,
        android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED})
      camera.captureCallback.onCaptureCompleted(camera.captureSession, null, TotalCaptureResultBuilder.newBuilder()
          .set(android.hardware.camera2.CaptureResult.CONTROL_AF_STATE, state).build());
    assertEquals(0, camera.captureState);

    capture.captureButton.performClick();
    assertEquals(1, camera.captureState);
    // The camera reports the focus trigger done, with auto-exposure converged.
    camera.captureCallback.onCaptureCompleted(camera.captureSession, null, TotalCaptureResultBuilder.newBuilder()
        .set(android.hardware.camera2.CaptureResult.CONTROL_AF_STATE, android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
        .set(android.hardware.camera2.CaptureResult.CONTROL_AE_STATE, android.hardware.camera2.CaptureResult.CONTROL_AE_STATE_CONVERGED)
        .build());
    assertEquals(4, camera.captureState);

    // The camera hands over the still; the back camera's photo is turned a quarter clockwise,
    // unmirrored, so the red quarter ends at the top right.
    camera.onImageAvailable(camera.imageReader);
    until(() -> capture.photoTask == null && capture.outputPath != null);
    Bitmap photo = BitmapFactory.decodeFile(capture.outputPath);
    assertEquals(480, photo.getWidth());
    assertTrue(Color.red(photo.getPixel(360, 160)) > 200 && Color.blue(photo.getPixel(360, 160)) < 50);
    assertTrue(Color.blue(photo.getPixel(360, 480)) > 200);
  }
}
