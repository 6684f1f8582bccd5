/*
 * Runs the legacy android.hardware.Camera for a barcode capture screen: it attaches the preview to
 * the surface, sizes the SurfaceView to the camera's aspect ratio, and computes the scanning guide
 * rectangle in screen and preview coordinates. Surface callbacks drive updateCameraLayout, which
 * measures the display, picks the back camera, sets display orientation, resizes the view,
 * refreshes the cached preview rectangle and places the status view above the guide.
 * requestPreviewFrame arms the shared PreviewCallback for one frame while previewing, and setTorch
 * switches the flash. The synchronized methods share the instance lock with the block that
 * rebuilds framingRectInPreview.
 */
package com.google.zxing.client.android.oldcamera;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import barcode.reader.android.scan.core.ScanSession;
import barcode.reader.android.scan.core.camera.AutoFocusManager;
import barcode.reader.android.scan.core.camera.CameraConfigurationManager;
import barcode.reader.android.scan.core.camera.PreviewCallback;

import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.util.List;

/* CameraManager holds the `Camera`, its config, and previewing state. */
public final class CameraManager implements SurfaceHolder.Callback, CaptureActivity.CameraController  {
	/**
	 * The PreviewCallback gets the config manager and this manager, so both must exist before any
	 * frame is requested.
	 */
	@Keep
	public CameraManager(CaptureActivity ctx) {
		activity = ctx;
		configManager = new CameraConfigurationManager(ctx);
		previewCallback = new PreviewCallback(configManager, this);
	}
	public final CaptureActivity activity;
	public final CameraConfigurationManager configManager;
	public final PreviewCallback previewCallback;
	public Camera camera;
	public AutoFocusManager autoFocusManager;
	public boolean previewing;
	public ScanSession scanSession;
	/**
	 * Stays -1 until updateCameraLayout finds a camera; getDisplayOrientation queries this id.
	 */
	public int cameraId = -1;
	/**
	 * Display size in pixels plus any multi-window offset; null until the first layout pass, and
	 * getFramingRect returns null while it is.
	 */
	public Point screenResolution;
	/**
	 * Last size applied to surfaceView; updateCameraLayout resizes only when the new size differs
	 * from this pair.
	 */
	public int layoutWidth;
	public int layoutHeight;
	public int displayOrientation = 0;
	/**
	 * One Rect reused and overwritten by each getFramingRect call, so a returned reference changes
	 * with later calls.
	 */
	public Rect framingRect = new Rect();

	/**
	 * Cached result of getFramingRectInPreview; recomputed when null or of zero width or height.
	 */
	public Rect framingRectInPreview = new Rect();

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Without a camera there is nothing to attach; an IOException is printed and not rethrown.
    if (camera != null) {
      try {
        camera.setPreviewDisplay(holder);
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	  // updateCameraLayout returns early if the display size is unchanged, so repeated size
	  // callbacks are cheap.
	  updateCameraLayout();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  /**
   * A one-shot callback fires for at most one frame, so the caller must ask again for each frame;
   * the handler and message are stored on the shared callback, so a later request replaces an
   * earlier one.
   */
  public synchronized void requestPreviewFrame(Handler handler, int message) {
    Camera theCamera = camera;
    if (theCamera != null && previewing) {
      PreviewCallback theCallback = previewCallback;
      theCallback.previewHandler = handler;
      theCallback.previewMessage = message;
      theCamera.setOneShotPreviewCallback(theCallback);
    }
  }

  /**
   * Turns the torch on or off.
   *
   * @param newSetting
   *          if true, light should be turned on if currently off. And vice versa.
   */
  public synchronized void setTorch(boolean newSetting) {
    // The current state is read first: FLASH_MODE_ON or FLASH_MODE_TORCH count as lit, and a
    // missing camera, null parameters or a read error count as off.
    Camera theCamera = camera;
	  boolean currentSetting;
	  if (theCamera == null) {
		  currentSetting = false;
	  } else {
		  try {
			  Camera.Parameters parameters = theCamera.getParameters();
			  if (parameters == null) {
				  currentSetting = false;
			  } else {
			  String flashMode = parameters.getFlashMode();
			  currentSetting = flashMode != null && (Camera.Parameters.FLASH_MODE_ON.equals(flashMode) ||
					  Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode));
			  }
		  } catch (RuntimeException re) {
			  // Treat errors reading the flash mode as off
			  currentSetting = false;
		  }
	  }
	  // Nothing changes when the requested state already holds.
	  if (newSetting != currentSetting) {
      Camera theCamera2 = camera;
      if (theCamera2 != null) {
	      // Check if camera parameters have valid data

	      final Camera.Parameters parameters;
	      try {
		      parameters = theCamera2.getParameters();
	      } catch (RuntimeException e) {
		      // Parameters that cannot be read end the call with the flash left as it is.
		      return;
	      }
	      if(parameters == null) {
		      return;
	      }

	      List<String> supportedFlashModes = parameters.getSupportedFlashModes();
	      boolean state = newSetting;
	      // Turning on prefers TORCH, then ON; if supportedFlashModes is null, nothing is applied
	      // and state stays true, so the off branch is skipped too.
	      if (state) {
		      if (supportedFlashModes != null) {
		      // Check if camera flash exists

			      try {
				      if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				      } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
					      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				      }

				      theCamera2.setParameters(parameters);
			      } catch(Exception e) {
				      e.printStackTrace();
				      // A failed turn-on falls through to the off branch below.
				      state = false;
			      }

		      }

	      }
	      // Reached for an off request or after a failed turn-on; this setParameters call has no
	      // catch, so a RuntimeException propagates to the caller.
	      if (!state) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

				theCamera2.setParameters(parameters);
	      }
      }
    }
  }

  /**
   * A rectangle in the center of the screen used as a guide for scanning.
   *
   * @return The rectangle to draw on screen in window coordinates.
   */
  public synchronized Rect getFramingRect() {
    if (camera == null) {
      return null;
    }
    Point screenResolution = this.screenResolution;
    if (screenResolution == null) {
      // Called early, before init even finished
      return null;
    }
	  int width, height;
	  // Landscape example, 1920x1080: width 1920*5/8 = 1200 and height 1080*5/8 = 675, both at
	  // their caps; offsets (1920-1200)/2 = 360 and (1080-675)/2 = 202 give (360, 202, 1560, 877).
	  if (screenResolution.x > screenResolution.y) {
		  // Screen LandScape
		  width  = screenResolution.x * 5 / 8;
		  if (width < 240) {
			  width = 240;
		  } else if (width > 1200) {
			  width = 1200;
		  }
	  } else {
		  // Screen Portrait
		  width  = screenResolution.x * 7 / 8;
		  if (width < 240) {
			  width = 240;
		  } else if (width > 1200) {
			  width = 1200;
		  }
	  }
	  height  = screenResolution.y * 5 / 8;
	  if (height < 240) {
		  height = 240;
	  } else if (height > 675) {
		  height = 675;
	  }
	  // A portrait activity replaces the width with an 8:5 box over the height, capped at screen
	  // width; for 1080x1920, height clamps to 675 and width 675*8/5 = 1080 fills the screen.
	  int v = activity.screenOrientation;
	  if (v == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || v == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
		  width = height * 8 / 5;
		  if (width > screenResolution.x) {
			  width = screenResolution.x;
		  }
	  }
	  int leftOffset = (screenResolution.x - width) / 2;
    int topOffset = (screenResolution.y - height) / 2;
    framingRect.set(leftOffset, topOffset, leftOffset + width, topOffset + height);
    return framingRect;
  }

  /**
   * Like {@link #getFramingRect} but coordinates are in terms of the preview frame, not UI.
   */
  public synchronized Rect getFramingRectInPreview() {
	  // The cache is replaced by an empty Rect before the null checks, so an early null return
	  // still forces a recompute on the next call.
	  if (framingRectInPreview != null && framingRectInPreview.height() != 0 &&
			framingRectInPreview.width() != 0) {
		  return framingRectInPreview;
	  }
	  framingRectInPreview = new Rect();
	  Rect rect = getFramingRect();
	  if (rect == null) {
		  return null;
	  }
	  CameraConfigurationManager configManager = this.configManager;
	  Point cameraResolution = configManager.cameraResolution;
	  if (cameraResolution == null) {
		  // Called early, before init even finished
		  return null;
	  }
	  int imageWidth = cameraResolution.x;
	  int imageHeight = cameraResolution.y;
	  int orientation = getDisplayOrientation();
	  // At 90 or 270 degrees the preview frame is turned relative to the screen, so its width and
	  // height swap before scaling.
	  if (orientation == 90 || orientation == 270) {
		  imageWidth = cameraResolution.y;
		  imageHeight = cameraResolution.x;
	  }


	  // Each edge is scaled by preview size over screen size, multiplying before dividing; with
	  // screen 1920x1080, preview 1280x720 and orientation 0, (360, 202, 1560, 877) becomes (240,
	  // 134, 1040, 584).
	  framingRectInPreview.set(rect.left * imageWidth / screenResolution.x,
			rect.top * imageHeight / screenResolution.y, rect.right * imageWidth / screenResolution.x,
			rect.bottom * imageHeight / screenResolution.y);
	  return framingRectInPreview;
  }

	/**
	 * Its layout params are cast to FrameLayout.LayoutParams, so it must sit in a FrameLayout and
	 * be set before a layout pass.
	 */
	public SurfaceView surfaceView;

	/* Set preview size */
	public void updateCameraLayout() {
		int offset = 0;
		// In multi-window mode the gap between the visible frame top and the content view top is
		// added to the display height.
		if (CaptureActivity.isInMultiWindowMode(activity)) {
			Rect rect = new Rect();
			Window w = activity.getWindow();
			w.getDecorView().getWindowVisibleDisplayFrame(rect);
			offset = rect.top;
			offset -= w.findViewById(android.R.id.content).getTop();
			offset = Math.abs(offset);
		}

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displayWidth = dm.widthPixels;
		int displayHeight = dm.heightPixels + offset;

		if (screenResolution != null && displayWidth == screenResolution.x && displayHeight == screenResolution.y) {
			return;
		}
		screenResolution = new Point(displayWidth, displayHeight);

		// With no cameras the orientation defaults to 90 and cameraId is kept; otherwise the found
		// id is stored before getDisplayOrientation reads it.
		int backId = findBackCamera();
		if (backId < 0) {
			displayOrientation = 90;
		} else {
			cameraId = backId;
			displayOrientation = getDisplayOrientation();
		}
		try {
			// Any RuntimeException here, including one from a null camera, is ignored so layout
			// continues.
			camera.setDisplayOrientation(displayOrientation);
		} catch (RuntimeException e) {
		}

		// configManager.cameraResolution must already be set, because its x and y are read
		// directly.
		Point point = configManager.cameraResolution;
		float cameraRatio = (float)point.x/(float)point.y;
		float screenRatio = (float)displayWidth/(float)displayHeight;
		int w, h;
		// The surface is scaled to cover the display on both axes with one side matching; rotated
		// example, preview 1280x720 and display 1080x2340: 1.778 is not above 2.167, so w =
		// 0.5625*2340 = 1316 and h = 2340, centred by gravity.
		if (displayOrientation == 90 || displayOrientation == 270) {
			if (cameraRatio > (float)displayHeight/(float)displayWidth) {
				w = displayWidth;
				h = (int)(displayWidth * cameraRatio);
			} else {
				w = (int)((float)point.y/(float)point.x * displayHeight);
				h = displayHeight;
			}
		} else {
			if (cameraRatio > screenRatio) {
				w = (int)(displayHeight * cameraRatio);
				h = displayHeight;
			} else {
				w = displayWidth;
				h = (int)((float)point.y/(float)point.x * displayWidth);
			}
		}
		if (layoutWidth != w || layoutHeight != h) {
			// Resize the SurfaceView to the camera aspect ratio
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.width = w;
			layoutWidth = w;
			layoutParams.height = h;
			layoutHeight = h;
			surfaceView.setLayoutParams(layoutParams);
			surfaceView.requestLayout();

			synchronized (this) {
				// Clearing the cache forces getFramingRectInPreview to rebuild both rectangles for
				// the new size.
				framingRectInPreview = null; // Get the framing rect based on the new surface size
				framingRectInPreview = getFramingRectInPreview(); // Setup framing rect

				// Place the status view above the framing rect.
				CaptureActivity captureActivity = activity;
				Rect frame = framingRect;
				int v = captureActivity.screenOrientation;
				boolean portrait = v == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || v == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				// Margins are 5dp and 70dp, swapped by orientation, and the height is set so the
				// view ends where the guide rectangle begins.
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)captureActivity.statusView.getLayoutParams();
				if (portrait) {
					p.rightMargin = p.leftMargin = Math.round(5 *
						captureActivity.getResources().getDisplayMetrics().density);
					p.topMargin = Math.round(70 *
						captureActivity.getResources().getDisplayMetrics().density);
				} else {
					p.rightMargin = p.leftMargin = Math.round(70 *
						captureActivity.getResources().getDisplayMetrics().density);
					p.topMargin = Math.round(5 *
						captureActivity.getResources().getDisplayMetrics().density);
				}
				p.height = frame.top - p.topMargin - p.bottomMargin;
				captureActivity.statusView.setLayoutParams(p);

				captureActivity.statusView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Combines display rotation with the sensor mounting angle; a back sensor at 90 with rotation
	 * 0 gives 90, and a front sensor at 270 with rotation 90 gives (270+90)%360 = 0, then
	 * (360-0)%360 = 0 after mirroring.
	 */
	public final int getDisplayOrientation() {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Returns the first back-facing index, 0 when cameras exist but none faces back, and -1 when
	 * there are none.
	 */
	public final int findBackCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount == 0) {
			return -1;
		}
		int camIdx;
		for (camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
		}
		if (camIdx < cameraCount) {
			return camIdx;
		} else {
			return 0;
		}
	}
}
