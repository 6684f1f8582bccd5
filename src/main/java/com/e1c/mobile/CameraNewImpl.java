/*
 * Drives a device camera through the camera2 API to take still photos and record video. Static
 * helpers query the camera service to find an id by lens facing, list JPEG sizes and report camera
 * support. onResume starts a background handler thread and opens the camera under cameraLock; once
 * the device opens, previewView.openPreview runs on the UI thread. For photos, stopRecording sends
 * a focus trigger, captureCallback steps through captureState 1 to 4 (focus, then exposure
 * precapture), and captureStill sends a still request to imageReader. onImageAvailable copies and
 * decodes the JPEG, builds a mirror and rotation transform and posts a PhotoResultTask to the UI
 * thread; processPhoto writes either the original bytes or a rotated, watermarked re-encode. For
 * video, configureRecorder fits a CamcorderProfile to the recorder sizes, and startRecording feeds
 * both the preview and the recorder surfaces.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import camera.capture.support.CameraPreviewView;
import camera.capture.support.PhotoResultTask;
import camera.capture.support.StillCaptureCallback;
import camera.capture.support.StopRecordingTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraNewImpl implements CaptureActivity.CameraImpl, ImageReader.OnImageAvailableListener
{
	public CaptureActivity activity;
	public FrameLayout container;
	/**
	 * 0 selects photo mode in openCamera; any other value selects video.
	 */
	public int captureMode;
	/**
	 * init narrows the int argument with a byte cast. The value is the JPEG quality for stills and
	 * for processPhoto's re-encode, and in configureRecorder 0 selects the high camcorder profile.
	 */
	public byte quality;
	/**
	 * If either requested dimension is 0, openCamera uses the largest JPEG size instead of
	 * chooseSize.
	 */
	public int requestedWidth;
	public int requestedHeight;
	public boolean monochrome;
	public CameraPreviewView previewView;
	/**
	 * init sets this through findCameraId, and onOpened replaces it with the opened device's id,
	 * so startPreview's cycling and configureRecorder's parse see the current camera.
	 */
	public String cameraId;
	public boolean recording;
	public CameraDevice cameraDevice;
	/**
	 * Has one permit. openCamera takes it before opening and a device callback returns it; release
	 * holds it while closing, so a close waits for a pending open to settle.
	 */
	public Semaphore cameraLock = new Semaphore(1);
	/**
	 * Shared by the focus handling, flash changes and the shutter trigger, so a trigger value set
	 * for one request stays in the builder for the next build.
	 */
	public CaptureRequest.Builder requestBuilder;
	public CameraCaptureSession captureSession;
	public ImageReader imageReader;
	/**
	 * 0 watches preview focus, 1 waits for focus after the shutter, 2 waits for the precapture to
	 * start, 3 waits for it to end, 4 means the still was sent.
	 */
	public int captureState = 0;
	public HandlerThread backgroundThread;
	/**
	 * Camera, session and image reader callbacks run on this handler; it is null while paused.
	 */
	public Handler backgroundHandler;
	/**
	 * Bound to the looper of the thread that builds this object; it runs focusResetRunnable.
	 */
	public Handler mainHandler = new Handler();

	/**
	 * True when the lens reports a positive minimum focus distance; a fixed-focus lens reports 0.
	 */
	public boolean hasManualFocus;
	public boolean flashAvailable;
	/**
	 * The AF state of the last result seen in state 0, so only a change triggers focus actions.
	 */
	public Integer lastAfState;
	/**
	 * Filled only in video mode, from the MediaRecorder output sizes.
	 */
	public Size videoSizes[];
	/**
	 * 0 means flash off, 1 means always flash, and any other value means auto, as applyFlashMode
	 * maps them.
	 */
	public int flashMode;
	public boolean backFacing;
	public String watermark;
	/**
	 * When true, onImageAvailable builds a mirror and rotation matrix for the photo.
	 */
	public boolean orientationCorrection;
	public boolean continuousFocusSupported;

	/**
	 * Checks only the first id in the camera list. An empty list throws on the index and, like any
	 * other exception, ends in false.
	 */
	@Keep
	public static boolean isCamera2ApiSupported()
	{
		Context context = App.sActivity;
		CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
			return false;
		try
		{
			String cameraId = manager.getCameraIdList()[0];
			CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
			Integer hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
			// LEGACY (2) is the lowest level by capability although LIMITED (0) and FULL (1) have
			// lower values, so every level from LEGACY up means the lowest value or more.
			return hardwareLevel != null && hardwareLevel >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Runs on backgroundHandler for results of requests that name it. captureState selects what
	 * each completed result does, and the shutter moves it forward from 1.
	 */
	public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
	{
		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
		{
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			Integer afState;
			Integer aeState;

			switch (captureState)
			{
			case 0:
				// State 0 only drives focus for a lens that can focus but lacks continuous-picture
				// AF; otherwise the lens is left to manage itself.
				if (continuousFocusSupported || !hasManualFocus)
					break;

				afState = result.get(CaptureResult.CONTROL_AF_STATE);
				// Repeated results with the same AF state do nothing. lastAfState is updated even
				// when afState is null.
				if (afState != null && !afState.equals(lastAfState))
				{
					switch (afState)
					{
					case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
					case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
					case CaptureResult.CONTROL_AF_STATE_INACTIVE:
						if (captureSession != null)
						{
							try
							{
								// The repeating request is rebuilt with IDLE, so only the single
								// capture below carries START.
								requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
								captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);

								requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
								// The state stays 0: this focus cycle is the preview's, and only the
								// shutter moves on to state 1 and a still.
								captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						// Each focus start also schedules cancelFocusAndResume 2000 ms later on
						// the main thread, so a reached lock is released again.
						mainHandler.postDelayed(focusResetRunnable, 2000);
						break;
					// A failed lock is cancelled at once instead of after the 2 s delay.
					case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
						cancelFocusAndResume(CameraNewImpl.this);
						break;
					}
				}
				lastAfState = afState;
				break;
			case 1:
				// State 1 follows the shutter. A device that reports no AF state gets the still at
				// once.
				afState = result.get(CaptureResult.CONTROL_AF_STATE);
				if (afState == null)
				{
					captureStill(CameraNewImpl.this);
				}
				else
				{
					// Focus counts as settled when locked (focused or not) or inactive. A passive
					// scan also counts when the lens has no focus control.
					if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
						afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
						afState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
						(afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN &&
						!hasManualFocus))
					{
						aeState = result.get(CaptureResult.CONTROL_AE_STATE);
						// If exposure has already converged, or is not reported, the precapture is
						// skipped and the still is taken in state 4.
						if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
						{
							captureState = 4;
							captureStill(CameraNewImpl.this);
						}
						else
						{
							try
							{
								// Otherwise a single AE precapture request is sent with the flash
								// settings, and state 2 waits for it to begin.
								applyFlashMode(requestBuilder);
								requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
								captureState = 2;
								captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
							}
							catch (CameraAccessException ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
				break;
			case 2:
				// PRECAPTURE, FLASH_REQUIRED or a missing AE state moves on to 3, and CONVERGED
				// shoots directly. Any other state keeps waiting in 2.
				aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
					aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
				{
					captureState = 3;
				}
				else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
				{
					captureState = 4;
					captureStill(CameraNewImpl.this);
				}
				break;
			case 3:
				// Waits until AE leaves PRECAPTURE, then shoots whatever state AE reports next.
				aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
					break;
				captureState = 4;
				captureStill(CameraNewImpl.this);
				break;
			// State 4 ignores results, so one shutter gives only one still until
			// cancelFocusAndResume resets the state to 0.
			case 4: break;
			default: break; // Impossible
			}
		}
	};

	/**
	 * Builds a separate STILL_CAPTURE request that targets only imageReader and copies the AF,
	 * flash, JPEG quality and mono effect settings into it. Does nothing before the device opens.
	 * The repeating request is stopped and not restarted here, and the image itself arrives
	 * through onImageAvailable.
	 */
	public static void captureStill(CameraNewImpl impl)
	{
		if (impl.cameraDevice == null)
			return;
		try
		{
			CaptureRequest.Builder captureBuilder = impl.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(impl.imageReader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			impl.applyFlashMode(captureBuilder);
			captureBuilder.set(CaptureRequest.JPEG_QUALITY, impl.quality);
			captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, impl.monochrome ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
			impl.captureSession.stopRepeating();
			impl.captureSession.capture(captureBuilder.build(), new StillCaptureCallback(), null);
		}
		catch (CameraAccessException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Posted on mainHandler by state 0, so the reset runs on the main thread.
	 */
	public Runnable focusResetRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			cancelFocusAndResume(CameraNewImpl.this);
		}
	};

	/**
	 * Also sets captureState back to 0, so a shutter sequence in progress is abandoned. Returns
	 * early when no session exists.
	 */
	public static void cancelFocusAndResume(CameraNewImpl impl)
	{
		if (impl.captureSession == null)
			return;
		try
		{
			// A one-shot CANCEL clears the current focus lock. The repeating request then carries
			// IDLE, and state 0 starts the next focus scan when the lens reports inactive.
			impl.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
			impl.applyFlashMode(impl.requestBuilder);
			impl.captureSession.capture(impl.requestBuilder.build(), impl.captureCallback, impl.backgroundHandler);
			impl.captureState = 0;
			impl.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			impl.captureSession.setRepeatingRequest(impl.requestBuilder.build(), impl.captureCallback, impl.backgroundHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Compares two {@code Size}s based on their areas.
	 */
	public static class AreaComparator implements Comparator<Size>
	{
		@Override
		public int compare(Size lhs, Size rhs)
		{
			// The products are formed in long so large sizes cannot overflow int, and signum maps
			// the difference to -1, 0 or 1. Example: 4000x3000 against 1920x1080 gives 12,000,000
			// - 2,073,600 > 0, so 1.
			return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
		}
	}

	/**
	 * Returns an exact match if one exists. Otherwise it returns the size whose ratio is within
	 * 0.1 of the requested ratio and whose width is closest, and failing that the closest width
	 * overall; the strict comparisons let earlier entries win ties. Example: a request for
	 * 1600x1200 (ratio 1.333) among 1920x1080 (1.778, skipped), 1280x960 (width off by 320) and
	 * 2048x1536 (off by 448) gives 1280x960. An empty array gives null.
	 */
	public final Size chooseSize(Size[] choices)
	{
		// The width-to-height ratio, as the loop compares it. If requestedHeight is 0 the result
		// is infinity or NaN.
		final double aspectRatio = requestedWidth / (double)requestedHeight;

		if (choices == null)
			return null;

		// Collect choices which are good for us by aspect ratio.
		// Pick the best from them.
		double diff = Double.MAX_VALUE;
		Size bestByDiffSize = null;
		for (Size option : choices)
		{
			final int width = option.getWidth();
			final int height = option.getHeight();
			if (width == requestedWidth && height == requestedHeight)
			{
				return option;
			}
			// Specify some tolerance when checking aspect ratio
			if (Math.abs((double)width / height - aspectRatio) > 0.1)
			{
				continue;
			}
			if (Math.abs(width - requestedWidth) < diff)
			{
				bestByDiffSize = option;
				diff = Math.abs(width - requestedWidth);
			}
		}
		if (bestByDiffSize == null)
		{
			// If nothing satisfies above conditions pick the closest option by width
			double widthDiff = Double.MAX_VALUE;
			for (Size option : choices)
			{
				if (Math.abs(option.getWidth() - requestedWidth) < widthDiff)
				{
					bestByDiffSize = option;
					widthDiff = Math.abs(option.getWidth() - requestedWidth);
				}
			}
		}
		return bestByDiffSize;
	}

	/**
	 * Sets both the AE mode and the flash mode from flashMode. The builder is left unchanged when
	 * the camera has no flash.
	 */
	public final void applyFlashMode(CaptureRequest.Builder builder)
	{
		if (!flashAvailable)
			return;
		switch (flashMode)
		{
		case 0:
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			break;
		case 1:
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
			break;
		default:
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
			break;
		}
	}

	@Keep
	public CameraNewImpl()
	{
	}

	@Keep
	public static boolean hasSeveralCameras()
	{
		Context context = App.sActivity;
		CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
			return false;
		try
		{
			return manager.getCameraIdList().length > 1;
		}
		catch (CameraAccessException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Index 0 maps to the back lens and 1 to the front lens; any other index is true whenever some
	 * camera exists.
	 */
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraIndex)
	{
		return findCameraId(cameraIndex) != null;
	}

	/**
	 * Draws src into a new bitmap sized to the transformed bounds. On OutOfMemoryError it signals
	 * low memory, collects garbage and shrinks the matrix by 0.75, giving up with null after three
	 * failed attempts. Example: a 4000x3000 image rotated 90° tries 3000x4000, then 2250x3000,
	 * then 1688x2250.
	 */
	public static Bitmap rotateAndWatermark(Bitmap src, Matrix transformMatrix, String watermark)
	{
		int outWidth = src.getWidth();
		int outHeight = src.getHeight();
		int retries = 0;

		RectF srcRect = new RectF(0, 0, outWidth, outHeight);
		RectF transformedRect = null;
		Bitmap res;
		do
		{
			if (transformMatrix != null)
			{
				transformedRect = new RectF();
				transformMatrix.mapRect(transformedRect, srcRect);
				outWidth = Math.round(transformedRect.width());
				outHeight = Math.round(transformedRect.height());
			}
			try
			{
				res = Bitmap.createBitmap(outWidth, outHeight, src.getConfig());
			}
			catch (OutOfMemoryError ex)
			{
				if (++retries > 2)
					return null;

				App.NativeOnLowMemory();
				System.gc();

				res = null;
				// Without a matrix, a scale-only matrix is created, so the next pass computes a
				// smaller size and the drawing is scaled to match.
				if (transformMatrix == null)
					transformMatrix = new Matrix();
				transformMatrix.postScale(0.75f, 0.75f);
			}
		}
		while (res == null);
		res.setDensity(src.getDensity());
		Canvas canvas = new Canvas(res);
		if (transformedRect != null)
		{
			// Shifting by the bounds' top-left moves rotated or mirrored content, whose bounds can
			// start at negative coordinates, back into the bitmap.
			canvas.translate(-transformedRect.left, -transformedRect.top);
			canvas.concat(transformMatrix);
		}
		canvas.drawBitmap(src, 0, 0, null);
		
		// watermark must be non-null; an empty string skips the text.
		if (!watermark.isEmpty())
		{
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(0xffffff00);
			textPaint.setShadowLayer(1.f, 1.f, 1.f, Color.argb(1, 255, 140, 0));
			// Text size and margin scale with the shorter side against a base of 288. Example: a
			// 3000x4000 output gives a ratio of 10.42, text size 125 px and margin 83 px.
			float dpRatio = (outWidth < outHeight ? outWidth : outHeight) / 288.f;
			textPaint.setTextSize((int)(12 * dpRatio + 0.5f));
			int margin = (int)(8 * dpRatio + 0.5f);
			StaticLayout textLayout = new StaticLayout(watermark, textPaint, canvas.getWidth() - margin * 2, Layout.Alignment.ALIGN_OPPOSITE, 1.f, 0.f, false);
			float textPosY = outHeight - textLayout.getHeight() - margin;
			// The canvas is reset to identity so the text stays upright and unscaled whatever
			// transform the image used.
			canvas.setMatrix(null);
			// The layout is the canvas width minus both margins and is aligned opposite, so the
			// text sits at the bottom right. With the canvas width equal to outWidth, the x offset
			// reduces to margin.
			canvas.translate(outWidth - (canvas.getWidth() - margin * 2) - margin, textPosY);
			textLayout.draw(canvas);
		}
		// Detaches the result from the canvas before the bitmap is returned.
		canvas.setBitmap(null);
		return res;
	}

	/**
	 * Flattens the JPEG sizes into {count, w0, h0, w1, h1, ...}; for example, 4000x3000 and
	 * 1920x1080 give {2, 4000, 3000, 1920, 1080}. Returns null when the camera, the service or the
	 * map is missing, or on any exception.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int cameraIndex)
	{
		String cameraId = findCameraId(cameraIndex);
		if (cameraId == null)
			return null;

		Context context = App.sActivity;
		CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
			return null;
		try
		{
			StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null)
				return null;
			android.util.Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
			int[] resolutions = new int[sizes.length * 2 + 1];
			resolutions[0] = sizes.length;
			for (int i = 0; i < sizes.length; ++i)
			{
				resolutions[i * 2 + 1] = sizes[i].getWidth();
				resolutions[i * 2 + 2] = sizes[i].getHeight();
			}
			return resolutions;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first id in list order whose lens faces the requested way. For any value other
	 * than 0 or 1 the desired facing stays null, so the first id is returned. Gives null when
	 * nothing matches or the list cannot be read.
	 */
	public static String findCameraId(int cameraType)
	{
		Context context = App.sActivity;
		CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
			return null;

		Integer desiredCameraLens = null;
		switch (cameraType)
		{
		case 0: // Camera.CameraInfo.CAMERA_FACING_BACK:
			desiredCameraLens = CameraCharacteristics.LENS_FACING_BACK;
			break;
		case 1: // Camera.CameraInfo.CAMERA_FACING_FRONT:
			desiredCameraLens = CameraCharacteristics.LENS_FACING_FRONT;
			break;
		}

		try
		{
			String[] cameraIdList = manager.getCameraIdList();
			for (String id : cameraIdList)
			{
				CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);
				Integer cameraLens = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
				if (desiredCameraLens == null || (cameraLens != null && desiredCameraLens.compareTo(cameraLens) == 0))
					return id;
			}
		}
		catch (CameraAccessException ex)
		{
		}

		return null;
	}

	@Override
	public boolean hasFlash() { return flashAvailable; }

	/**
	 * The new mode is stored for later requests, and the repeating request is rebuilt at once only
	 * when recording is true.
	 */
	@Override
	public void setFlashMode(int flashMode)
	{
		this.flashMode = flashMode;
		if (recording)
		{
			try
			{
				applyFlashMode(requestBuilder);
				captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
			}
			catch (CameraAccessException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only stores the settings and resolves cameraId, which is null when no camera matches;
	 * nothing opens until onResume.
	 */
	@Override
	public void init(CaptureActivity activity, FrameLayout container, int cameraIndex, int captureMode, int quality, int width, int height, boolean monochrome, int flashMode, String watermark, boolean orientationCorrection)
	{
		this.activity = activity;
		this.container = container;
		this.captureMode = captureMode;
		this.quality = (byte)quality;
		this.requestedWidth = width;
		this.requestedHeight = height;
		this.monochrome = monochrome;
		this.flashMode = flashMode;
		this.watermark = watermark;
		this.orientationCorrection = orientationCorrection;
		this.cameraId = findCameraId(cameraIndex);
	}

	/**
	 * If recording is set, it clears the flag and posts StopRecordingTask to the UI thread. It
	 * then closes the session, device and reader while holding cameraLock, blocking until any open
	 * in progress reaches a callback. If that wait is interrupted, the closing is skipped. Finally
	 * it removes the preview view from container.
	 */
	@Override
	public void release()
	{
		if (recording)
		{
			recording = false;
			activity.runOnUiThread(new StopRecordingTask(this));
		}
		if (cameraLock != null)
		{
			try
			{
				cameraLock.acquire();
				if (captureSession != null)
				{
					captureSession.close();
					captureSession = null;
				}
				if (cameraDevice != null)
				{
					cameraDevice.close();
					cameraDevice = null;
				}
				if (imageReader != null)
				{
					imageReader.close();
					imageReader = null;
				}
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				cameraLock.release();
			}
		}
		if (container != null && previewView != null)
		{
			container.removeView(previewView);
			previewView = null;
		}
	}

	/**
	 * After release, pending handler messages are dropped and the background thread is quit and
	 * joined, so no camera callback runs on it after this returns.
	 */
	@Override
	public void onPause()
	{
		release();
		if (backgroundHandler != null)
		{
			backgroundHandler.removeCallbacksAndMessages(null);
			backgroundHandler = null;
			backgroundThread.quitSafely();
			try
			{
				backgroundThread.join();
			}
			catch (InterruptedException ex)
			{
			}
			backgroundThread = null;
		}
	}

	/**
	 * Starts a new background thread only when none exists, then reopens the stored cameraId,
	 * which after a camera switch is the last one opened.
	 */
	@Override
	public void onResume()
	{
		if (backgroundHandler == null)
		{
			backgroundThread = new HandlerThread("CameraHandlerThread");
			backgroundThread.start();
			backgroundHandler = new Handler(backgroundThread.getLooper());
		}
		openCamera(cameraId);
	}

	/**
	 * Works in two phases. It first reads the characteristics, inserts a new preview view at index
	 * 0 of container and sizes the outputs; it then waits up to 2.5 s for cameraLock and opens the
	 * device asynchronously on backgroundHandler. Each failure path ends the activity through
	 * finishWithCameraError.
	 */
	@SuppressLint("MissingPermission")
	public final void openCamera(String cameraId)
	{
		Context context = activity;

		CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
		{
			activity.finishWithCameraError(null);
			return;
		}
		try
		{
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null)
			{
				activity.finishWithCameraError(null);
				return;
			}
			previewView = new CameraPreviewView(activity, this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			container.addView(previewView, 0, params);
			if (captureMode == 0) // CaptureActivity.CAPTURE_MODE_PHOTO
			{
				android.util.Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
				Size largest;
				// With both requested dimensions set, chooseSize picks the JPEG size; otherwise
				// the largest by area is used. The reader holds one image at a time, so each image
				// must be closed before another can be acquired.
				if (requestedWidth != 0 && requestedHeight != 0)
					largest = chooseSize(sizes);
				else
					largest = Collections.max(Arrays.asList(sizes), new AreaComparator());
				imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
				imageReader.setOnImageAvailableListener(this, backgroundHandler);
				previewView.outputSizes = map.getOutputSizes(SurfaceTexture.class);
				// The preview size is chosen from the SurfaceTexture sizes against the chosen JPEG
				// size, and videoSize is cleared for photo mode.
				previewView.previewSize = previewView.chooseOptimalSize(previewView.outputSizes, largest.getWidth(), largest.getHeight());
				previewView.videoSize = null;
				previewView.setSurfaceTextureListener(previewView);
			}
			else // CaptureActivity.CAPTURE_MODE_VIDEO
			{
				// Video mode keeps the recorder sizes for configureRecorder and gives the preview
				// sizes to the view.
				videoSizes = map.getOutputSizes(MediaRecorder.class);
				previewView.setSizes(map.getOutputSizes(SurfaceTexture.class));
			}
			Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			flashAvailable = available == null ? false : available;
			Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
			// A null lens-facing value counts as back-facing.
			backFacing = lensFacing == null ? true : lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK;
			Float minimumLens = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
			hasManualFocus = minimumLens != null && minimumLens > 0;
			// When continuous-picture AF exists, state 0 of captureCallback leaves focus alone.
			int[] afAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			continuousFocusSupported = false;
			if (afAvailableModes != null && afAvailableModes.length > 0)
			{
				for (int mode : afAvailableModes)
				{
					if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
					{
						continuousFocusSupported = true;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			activity.finishWithCameraError(Utils.getExceptionText(ex));
			return;
		}
		try
		{
			// The permit stays taken until onOpened, onDisconnected or onError returns it.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
			{
				activity.finishWithCameraError(null);
				return;
			}
			manager.openCamera(cameraId, new CameraDevice.StateCallback()
			{
				@Override
				public void onOpened(CameraDevice camera)
				{
					// The permit is returned before the device is stored, so a release() waiting
					// on the lock may run next.
					cameraLock.release();
					cameraDevice = camera;
					CameraNewImpl.this.cameraId = camera.getId();
					activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The preview is opened only if the view's texture is already
								// available.
								if (cameraDevice != null && previewView.isAvailable())
									previewView.openPreview(previewView.surfaceWidth, previewView.surfaceHeight);
							}
						});
				}

				@Override
				public void onDisconnected(CameraDevice camera)
				{
					cameraLock.release();
					camera.close();
					cameraDevice = null;
				}

				@Override
				public void onError(CameraDevice camera, int error)
				{
					cameraLock.release();
					camera.close();
					cameraDevice = null;
					activity.finishWithCameraError("Error code: " + error);
				}
			}, backgroundHandler);
		}
		catch (Exception ex)
		{
			// The callbacks will not return the permit when openCamera itself throws, so it is
			// returned here.
			cameraLock.release();
			ex.printStackTrace();
			activity.finishWithCameraError(Utils.getExceptionText(ex));
		}
	}

	/**
	 * When recording is true, this moves to the next id in the camera list, wrapping to the first,
	 * releasing the current camera before opening that one. With one camera, or when the current
	 * id is not in the list, nothing happens. Example: with ids 0, 1, 2 and the current id 2, it
	 * opens 0.
	 */
	@Override
	public void startPreview()
	{
		if (recording)
		{
			Context context = activity;
			CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
			if (manager == null)
				return;
			try
			{
				String[] cameraIdList = manager.getCameraIdList();
				int cameraCount = cameraIdList.length;
				if (cameraCount > 1)
				{
					int currentCameraIndex = 0;
					while (currentCameraIndex < cameraCount && cameraIdList[currentCameraIndex].compareTo(cameraId) != 0)
						currentCameraIndex++;
					if (currentCameraIndex < cameraCount)
					{
						currentCameraIndex = (currentCameraIndex + 1) % cameraCount;
						release();
						openCamera(cameraIdList[currentCameraIndex]);
					}
				}
			}
			catch (CameraAccessException ex)
			{
			}
		}
	}

	/**
	 * Reports the recording flag.
	 */
	@Override
	public boolean isRecordingReady() { return recording; }

	/**
	 * Sets the preview texture to the preview size and builds a RECORD request that targets both
	 * the preview and the recorder surfaces, then creates a session with those two. Returns early
	 * while the preview size is unknown.
	 */
	@Override
	public void startRecording(MediaRecorder recorder)
	{
		Size previewSize = previewView.getPreviewSize();
		if (previewSize == null)
			return;
		SurfaceTexture texture = previewView.getSurfaceTexture();
		texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
		try
		{
			// Set up Surface for the camera preview
			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
			Surface surface = new Surface(texture);
			// Set up Surface for the MediaRecorder
			requestBuilder.addTarget(surface);
			requestBuilder.addTarget(recorder.getSurface());
			cameraDevice.createCaptureSession(Arrays.asList(surface, recorder.getSurface()), new CameraCaptureSession.StateCallback()
				{
					@Override
					public void onConfigured(CameraCaptureSession session)
					{
						captureSession = session;
						requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
						// Start displaying the camera preview.
						try
						{
							// The repeating request has no result callback, so captureCallback's
							// focus states do not run during recording.
							captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
						}
						catch (CameraAccessException ex)
						{
							ex.printStackTrace();
						}
						activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The activity is asked to start the recorder only after the
									// session is configured and repeating.
									activity.startRecorder();
								}
							});
					}

					@Override
					public void onConfigureFailed(CameraCaptureSession session)
					{
						activity.finishWithCameraError("Configure Failed.");
					}
				}, backgroundHandler);
		}
		catch (CameraAccessException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void configureRecorder(MediaRecorder recorder)
	{
		// Any current session is closed first; startRecording creates a new one with the recorder
		// surface.
		if (captureSession != null)
		{
			captureSession.close();
			captureSession = null;
		}
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

		int cameraIndex;
		// The camera2 id is parsed as the index for CamcorderProfile; a non-numeric id falls back
		// to 0.
		try { cameraIndex = Integer.parseInt(cameraId); }
		catch (NumberFormatException ex) { cameraIndex = 0; }
		CamcorderProfile profile = CamcorderProfile.get(cameraIndex,
			quality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW);
		if (profile == null)
		{
			// Fall back to the low-quality profile of the first camera
			profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);

			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			profile.videoFrameRate = 15;
		}
		// When the profile's frame size is not among the recorder sizes, the size with the same
		// orientation and the closest area is used. Example: a profile of 1920x1080 (2,073,600)
		// with 1280x720 and 2560x1440 available gives differences of 1,152,000 and 1,612,800, so
		// 1280x720.
		if (videoSizes != null)
		{
			boolean profileSizeDetected = false;

			for (Size videoSize : videoSizes)
			{
				if (videoSize.getWidth() == profile.videoFrameWidth &&
					videoSize.getHeight() == profile.videoFrameHeight)
				{
					profileSizeDetected = true;
				}
			}
			if (!profileSizeDetected)
			{
				Size aspectMatchedVideoSize = null;
				long defaultVideoArea = profile.videoFrameWidth * profile.videoFrameHeight;
				boolean defaultVideoHorizontal = profile.videoFrameWidth > profile.videoFrameHeight;
				long bestDiff = 0;
				for (Size videoSize : videoSizes)
				{
					// Square sizes count as not horizontal here.
					if (defaultVideoHorizontal == videoSize.getWidth() > videoSize.getHeight())
					{
						long diff = Math.abs(defaultVideoArea - videoSize.getWidth() * videoSize.getHeight());
						if (aspectMatchedVideoSize == null || diff < bestDiff)
						{
							bestDiff = diff;
							aspectMatchedVideoSize = videoSize;
						}
					}
				}
				if (aspectMatchedVideoSize != null)
				{
					profile.videoFrameWidth = aspectMatchedVideoSize.getWidth();
					profile.videoFrameHeight = aspectMatchedVideoSize.getHeight();
				}
			}
		}
		recorder.setProfile(profile);
		recorder.setOrientationHint(activity.computeRotation(backFacing));
	}

	/**
	 * Works as the photo shutter: it sends a single AF START and enters state 1, so
	 * captureCallback goes on to the still. START stays in requestBuilder until
	 * cancelFocusAndResume sets the trigger again.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			captureState = 1;
			captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
		}
		catch (CameraAccessException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Writes to a new unique .jpg in photoDirectory and returns its absolute path. It returns null
	 * when no file could be created, or after reporting an out-of-memory, compression or I/O
	 * failure to the activity. The stream is closed in every case.
	 */
	@Override
	public String processPhoto(Bitmap bitmap, CaptureActivity.ImageTransform transform, byte[] jpegByteArray)
	{
		File image = Utils.createUniqueFile(CaptureActivity.photoDirectory, ".jpg");
		if (image != null)
		{
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(image);
				// onImageAvailable clears the bytes whenever a transform or watermark is needed,
				// so non-null bytes are saved unchanged.
				if (jpegByteArray != null)
				{
					fos.write(jpegByteArray);
					fos.flush();
					return image.getAbsolutePath();
				}
				Bitmap resultBitmap = rotateAndWatermark(bitmap, transform.matrix, watermark);
				if (resultBitmap == null)
				{
					activity.finishOutOfMemory();
					return null;
				}
				if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos))
				{
					activity.finishWithSaveError("Bitmap to JPEG compressing error.");
					return null;
				}
				fos.flush();
				return image.getAbsolutePath();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				activity.finishWithSaveError(Utils.getExceptionText(ex));
			}
			finally
			{
				try { if (fos != null) fos.close(); }
				catch (IOException ex) { }
			}
		}
		return null;
	}

	@Override
	public void onImageAvailable(ImageReader reader)
	{
		Image image = reader.acquireNextImage();
		// The image is ignored once release has cleared imageReader.
		if (imageReader == null || image == null)
			return;
		// A JPEG image has one plane holding the compressed bytes.
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] jpegByteArray;
		try
		{
			// Each allocation and decode gets one retry after a low-memory signal and garbage
			// collection; a second failure finishes the activity.
			jpegByteArray = new byte[buffer.remaining()];
		}
		catch (OutOfMemoryError ex0)
		{
			App.NativeOnLowMemory();
			System.gc();
			try
			{
				jpegByteArray = new byte[buffer.remaining()];
			}
			catch (OutOfMemoryError ex)
			{
				activity.finishOutOfMemory();
				return;
			}
		}
		buffer.get(jpegByteArray);
		// Closing right after the copy frees the reader's single slot for the next still.
		image.close();
		Bitmap bitmap;
		try
		{
			bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
		}
		catch (OutOfMemoryError ex0)
		{
			App.NativeOnLowMemory();
			System.gc();
			try
			{
				bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
			}
			catch (OutOfMemoryError ex)
			{
				activity.finishOutOfMemory();
				return;
			}
		}

		CaptureActivity.ImageTransform transform = new CaptureActivity.ImageTransform();
		if (orientationCorrection)
		{
			transform.matrix = new Matrix();
			Matrix tempMatrix = null;
			// A front camera is mirrored horizontally before the rotation is applied.
			if (!backFacing)
			{
				// flip horizontal
				tempMatrix = new Matrix();
				float[] mirrorY =
				{
					-1, 0, 0,
					0, 1, 0,
					0, 0, 1,
				};
				tempMatrix.setValues(mirrorY);
				transform.matrix.postConcat(tempMatrix);
				transform.mirrored = true;
			}
			Matrix orientationMatrix = transform.matrix;
			int sensorOrientation = 0;
			Context context = App.sActivity;
			CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
			if (manager != null)
			{
				try
				{
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
					// A missing value throws on unboxing and is caught, which leaves the
					// orientation at 0.
					sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			int rotation = activity.computeRotation(backFacing);
			// Example: sensor 90 and rotation 90 give (90 + 90 + 270) % 360 = 90. The front camera
			// then adds 180, so rotationDegrees can exceed 359.
			int totalRotation = (sensorOrientation + rotation + 270) % 360;
			if (!backFacing)
			{
				totalRotation = totalRotation + 180;
			}
			// The rotation follows the mirror concatenated above.
			orientationMatrix.postRotate(totalRotation);
			transform.rotationDegrees = totalRotation;

			// An identity matrix, which a back camera with a total rotation of 0 yields, is
			// dropped so that no transform is applied.
			if (transform.matrix.isIdentity())
			{
				transform.matrix = null;
			}
		}
		// Dropping the original bytes makes processPhoto re-encode the bitmap; with no transform
		// and no watermark, the camera's JPEG is kept as it is.
		if (transform.matrix != null || !watermark.isEmpty())
		{
			System.gc();
			jpegByteArray = null;
		}
		// Only an image that arrives while cameraReady is true is posted. The flag is cleared
		// here, so later images are dropped while it stays false.
		if (activity.cameraReady)
		{
			activity.cameraReady = false;
			activity.runOnUiThread(new PhotoResultTask(activity, bitmap, transform, jpegByteArray));
		}
	}
}
