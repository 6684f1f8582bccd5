/*
 * Captures photos and video through the android.hardware.Camera API on behalf of CaptureActivity.
 * init stores settings and resolves the camera id; onResume opens and configures the camera and
 * adds a CameraPreview to the container; onPause tears everything down through release. A photo
 * starts in stopRecording, which requests autofocus: onAutoFocus takes the picture, and
 * onPictureTaken decodes it, builds a mirror and rotation matrix and posts a PictureTakenHandler
 * to the UI thread. processPhoto writes either the original JPEG bytes or a re-rendered bitmap.
 * For video, configureRecorder hands the unlocked camera to a MediaRecorder, while static helpers
 * report cameras and picture sizes without an instance.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import app.camera.support.CameraOrientationHelper;
import app.camera.support.CameraPreview;
import app.camera.support.PictureTakenHandler;
import app.camera.support.PreviewStateUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraOldImpl
implements
		CaptureActivity.CameraImpl,
		Camera.AutoFocusCallback,
		Camera.PictureCallback
{
	// Orders camera sizes by area
	public static class SizeAreaComparator
	implements Comparator<Camera.Size>
	{
		
		/**
		 * Areas are computed as long so large sizes cannot overflow int before subtracting; for
		 * example, 1920x1080 against 1280x720 gives 2073600 - 921600 = 1152000, and signum returns
		 * 1.
		 */
		@Override
		public int compare(Camera.Size a, Camera.Size b)
		{
			return Long.signum((long) a.width * a.height - (long) b.width * b.height);
		}
	}
	
	// State
	public CaptureActivity activity;
	/**
	 * The preview view is inserted here at index 0 and removed again in release.
	 */
	public FrameLayout previewContainer;
	/**
	 * Only mode 0 configures JPEG quality, flash and picture size in openCamera; otherwise the
	 * preview is created with a null size.
	 */
	public int captureMode;
	
	// Settings
	public boolean flipHorizontal;
	/**
	 * A Camera.Parameters flash mode string, applied to the camera only when the device lists it
	 * as supported.
	 */
	public String flashMode;
	/**
	 * Dereferenced with isEmpty without a null check, so init must receive a non-null text; an
	 * empty text means no watermark.
	 */
	public String watermarkText;
	/**
	 * When false, onPictureTaken builds no mirror or rotation matrix.
	 */
	public boolean applyOrientationMatrix;
	/**
	 * Besides JPEG quality, configureRecorder reads 0 here as a request for the high-quality video
	 * profile and any other value as the low one.
	 */
	public int jpegQuality;
	/**
	 * Id 1 is treated as the front camera: it gets the fallback to camera 0 and the horizontal
	 * mirror in onPictureTaken.
	 */
	public int cameraId;
	
	// Infrastructure
	public Camera camera;
	/**
	 * Created after the parameters are set; stopped and cleared in release, configureRecorder and
	 * stopRecording.
	 */
	public CameraOrientationHelper orientationHelper;
	public CameraPreview preview;
	/**
	 * Flipped only together with posting a PreviewStateUpdater to the UI thread; it also gates
	 * setFlashMode, startPreview and isRecordingReady.
	 */
	public boolean previewing;
	/**
	 * A zero in either value makes openCamera pick the largest supported picture size instead of
	 * searching for a match.
	 */
	public int requestedWidth, requestedHeight;
	
	/**
	 * Settings arrive later through init, not through this constructor.
	 */
	@Keep
	public CameraOldImpl()
	{
	}
	
	/**
	 * Draws the source bitmap through transform into a new bitmap sized to the transformed bounds,
	 * optionally desaturated, then adds the watermark text at the bottom right; returns null when
	 * memory runs out on every attempt.
	 */
	public static Bitmap rotateAndWatermark(
			Bitmap bitmap,
			Matrix transform,
			boolean grayscale,
			String watermarkText)
	{
		Bitmap result = null;
		RectF transformedBounds = null;
		int w, h;
		
		// Allows three allocation attempts: retriesLeft goes 2 to 1 to 0 to -1, and -1 returns
		// null. After each failure the transform, which is the caller's Matrix scaled in place,
		// shrinks by 0.75, so 4000x3000 becomes 3000x2250 and then 2250x1688.
		for (int retriesLeft = 2;;)
		{
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			
			if (transform != null)
			{
				transformedBounds = new RectF();
				// Rotation can move the mapped rectangle to negative coordinates; for 90 degrees,
				// 4000x3000 maps to a 3000-wide, 4000-high rectangle, and its left and top are
				// undone by the translate below.
				transform.mapRect(transformedBounds, new RectF(0.0f, 0.0f, w, h));
				w = Math.round(transformedBounds.width());
				h = Math.round(transformedBounds.height());
			}
			
			try
			{
				// The grayscale path uses RGB_565, two bytes per pixel with no alpha, instead of
				// four for ARGB_8888.
				result = Bitmap.createBitmap(w, h, grayscale ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
				break;
			}
			catch (OutOfMemoryError e)
			{
				if (--retriesLeft < 0)
					return null;
				App.NativeOnLowMemory();
				System.gc();
				if (transform == null)
					transform = new Matrix();
				transform.postScale(0.75f, 0.75f);
			}
		}
		result.setDensity(bitmap.getDensity());
		
		Canvas canvas = new Canvas(result);
		Paint paint;
		
		// A saturation of 0 in the color matrix removes all color when the source is drawn.
		if (grayscale)
		{
			ColorMatrix saturation = new ColorMatrix();
			saturation.setSaturation(0.0f);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(saturation));
		}
		else
			paint = null;
		
		// Translating first and then concatenating applies the transform before the shift, so the
		// transformed image lands at the canvas origin.
		if (transformedBounds != null)
		{
			canvas.translate(-transformedBounds.left, -transformedBounds.top);
			canvas.concat(transform);
		}
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
		if (!watermarkText.isEmpty())
		{
			TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.YELLOW);
			textPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(0x01, 0xFF, 0x8C, 0x00));
			
			int textMargin;
			// Sizes scale from a 288-pixel short side; for 1080x1920, the ratio is 3.75, the text
			// size is (int)(45.5) = 45 and the margin (int)(30.5) = 30, leaving canvas width minus
			// 60 for the text.
			float ratio = (float)(w < h ? w : h) / 288.0f;
			textPaint.setTextSize((int)(12 * ratio + 0.5f));
			textMargin = (int)(8 * ratio + 0.5f);
			int maxTextWidth = canvas.getWidth() - textMargin * 2;
			StaticLayout textLayout = new StaticLayout(
					watermarkText,
					textPaint,
					maxTextWidth,
					Layout.Alignment.ALIGN_OPPOSITE,
					1.0f,
					0.0f,
					false);
			// ALIGN_OPPOSITE right-aligns lines inside the layout width; with that width set to
			// the canvas width minus two margins, x equals the margin and y puts the layout's
			// bottom one margin above the edge.
			int x = w - maxTextWidth - textMargin;
			int y = h - textLayout.getHeight() - textMargin;
			// Resets the canvas matrix so the watermark is drawn upright, not rotated or mirrored
			// with the photo.
			canvas.setMatrix(null);
			canvas.translate(x, y);
			textLayout.draw(canvas);
		}
		
		// Detaches the bitmap from the canvas before returning it.
		canvas.setBitmap(null);
		return result;
	}
	
	/**
	 * Returns a flat array holding the count followed by width and height pairs; sizes 1920x1080
	 * and 640x480 give [2, 1920, 1080, 640, 480]. Returns null if no camera opens or no size list
	 * is reported.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int targetOrientation)
	{
		int[] result = null;
		Camera c = null;
		int cameraId = getCameraId(targetOrientation);
		
		try
		{
			try
			{
				c = Camera.open(cameraId);
			}
			catch (Exception e)
			{
				// A failed open of camera 1 retries camera 0 only when the device reports a front
				// camera feature.
				if (cameraId == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					c = Camera.open(0);
			}
			if (c != null)
			{
				List<Camera.Size> list = c.getParameters().getSupportedPictureSizes();
				if (list != null)
				{
					result = new int[list.size() * 2 + 1];
					result[0] = list.size();
					for (int i = 0; i < list.size(); ++i)
					{
						result[i * 2 + 1] = list.get(i).width;
						result[i * 2 + 2] = list.get(i).height;
					}
				}
				// The camera is released as soon as its sizes are read; clearing c keeps the catch
				// below from releasing it a second time.
				c.release();
				c = null;
			}
		}
		catch (Exception e)
		{
			// A camera that opened is released even when reading its sizes failed.
			if (c != null)
				c.release();
		}
		
		return result;
	}
	
	/**
	 * Codes 0 and 1 pass through as ids; any other code prefers 0 if the device has a camera
	 * feature, then 1 for a front camera, and otherwise returns -1.
	 */
	public static int getCameraId(int targetOrientation)
	{
		int cameraId = 0;
		
		switch (targetOrientation)
		{
		case 0:
			cameraId = 0;
			break;
		case 1:
			cameraId = 1;
			break;
		default:
			PackageManager pm = App.sActivity.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				cameraId = 0;
			else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				cameraId = 1;
			else
				cameraId = -1;
			break;
		}
		
		return cameraId;
	}
	
	@Keep
	public static boolean hasSeveralCameras()
	{
		// Requires a front camera feature and more than one camera reported by the system.
		return isSpecificDeviceCameraSupported(1) && Camera.getNumberOfCameras() > 1;
	}
	
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int targetOrientation)
	{
		// The orientation code goes through getCameraId, so codes other than 0 and 1 check
		// whichever camera that method selects, and -1 gives false.
		int cameraId = getCameraId(targetOrientation);
		switch (cameraId)
		{
		case 0:
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		case 1:
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		default:
			return false;
		}
	}
	
	/**
	 * Tries three passes: an exact size match; then, among sizes within 0.1 of the requested
	 * width/height ratio, the one closest in width; and failing that, the closest width regardless
	 * of ratio. Because of the >= test, ties keep the earlier size. An empty list returns null.
	 */
	public final Camera.Size findBestPictureSize(List<Camera.Size> sizes)
	{
		if (sizes == null)
			return null;
		
		Camera.Size result = null;
		// Width over height, as the candidate ratio below.
		double sourceAspectRatio = (double)requestedWidth / requestedHeight;
		
		// check if there is exactly the size that we need
		for (Camera.Size s : sizes)
		{
			if (s.width == requestedWidth && s.height == requestedHeight)
				return s;
		}
		
		double widthDiff = Double.MAX_VALUE;
		// For 1280x720 (1.778), 1024x768 is skipped with a ratio difference of 0.444, and 1600x900
		// (width difference 320) beats 1920x1080 (640).
		for (Camera.Size s : sizes)
		{
			final double ratio = (double)s.width / s.height;
			if (Math.abs(ratio - sourceAspectRatio) > 0.1d)
				continue;
			if (Math.abs(s.width - requestedWidth) >= widthDiff)
				continue;
			widthDiff = Math.abs(s.width - requestedWidth);
			result = s;
		}
		
		if (result == null)
		{
			/**
			 * If the aspect ratio or size can't be found - find at least the size
			 */
			widthDiff = Double.MAX_VALUE;
			for (Camera.Size s : sizes)
			{
				if (Math.abs(s.width - requestedWidth) >= widthDiff)
					continue;
				widthDiff = Math.abs(s.width - requestedWidth);
				result = s;
			}
		}
		
		return result;
	}
	
	/**
	 * Any exception while opening or configuring the camera, including a missing picture size,
	 * ends the activity with the exception text.
	 */
	public final void openCamera(int cameraId)
	{
		Camera.Size pictureSize = null;
		
		camera = null;
		try
		{
			if (Camera.getNumberOfCameras() > 0)
			{
				try
				{
					camera = Camera.open(cameraId);
				}
				catch (Exception e)
				{
					if (cameraId == 1 && App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
						camera = Camera.open(0);
				}
			}
			if (camera != null)
			{
				this.cameraId = cameraId;
				// The preview is always rotated 90 degrees.
				camera.setDisplayOrientation(90);
				Camera.Parameters params = camera.getParameters();
				List<String> focusModes;
				focusModes = params.getSupportedFocusModes();
				if (captureMode == 0)
				{
					List<Camera.Size> sizes = params.getSupportedPictureSizes();
					List<String> flashModes = params.getSupportedFlashModes();
					params.setJpegQuality(jpegQuality);
					if (flashModes != null && flashModes.contains(flashMode))
						params.setFlashMode(flashMode);
					if (requestedWidth == 0 || requestedHeight == 0)
						pictureSize = Collections.max(sizes, new SizeAreaComparator());
					else
						pictureSize = findBestPictureSize(sizes);
					params.setPictureSize(pictureSize.width, pictureSize.height);
				}
				// Continuous-picture focus is preferred, then auto; if neither is listed, the
				// camera's default focus mode stays.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				camera.setParameters(params);
				orientationHelper = new CameraOrientationHelper(camera);
				createCameraPreview(pictureSize);
				// The UI update is posted only on the change from not previewing to previewing.
				if (!previewing)
				{
					previewing = true;
					activity.runOnUiThread(new PreviewStateUpdater(this));
				}
			}
			else
				activity.finishWithCameraError("Camera opening error.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			activity.finishWithCameraError(Utils.getExceptionText(e));
		}
	}
	
	// CaptureActivity.CameraImpl implementation
	@Override
	public void init(
			CaptureActivity activity,
			FrameLayout previewContainer,
			int mode,
			int captureMode,
			int jpegQuality,
			int requestedWidth,
			int requestedHeight,
			boolean flipHorizontal,
			int flashMode,
			String watermarkText,
			boolean applyOrientationMatrix)
	{
		this.activity = activity;
		this.previewContainer = previewContainer;
		this.captureMode = captureMode;
		// On Android O through P, the quality is capped, so 100 becomes 95.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			jpegQuality = Math.min(jpegQuality, 95);
		this.jpegQuality = jpegQuality;
		this.requestedWidth = requestedWidth;
		this.requestedHeight = requestedHeight;
		this.flipHorizontal = flipHorizontal;
		// Flash code 0 is off, 1 is on and any other value is auto.
		this.flashMode = flashMode == 0 ? Camera.Parameters.FLASH_MODE_OFF :
			flashMode == 1 ? Camera.Parameters.FLASH_MODE_ON :
				Camera.Parameters.FLASH_MODE_AUTO;
		this.watermarkText = watermarkText;
		this.applyOrientationMatrix = applyOrientationMatrix;
		
		// Only the id is resolved here; the camera itself is opened later, in onResume.
		cameraId = getCameraId(mode);
	}
	
	@Override
	public void onResume()
	{
		// After onPause has released the camera, this reopens the same cameraId.
		if (camera == null)
			openCamera(cameraId);
	}
	
	@Override
	public void onPause()
	{
		release();
	}
	
	@Override
	public void release()
	{
		// Every step checks and clears its own state, so a second call, or a call before the
		// camera opened, does nothing.
		if (previewing)
		{
			previewing = false;
			activity.runOnUiThread(new PreviewStateUpdater(this));
		}
		if (orientationHelper != null)
		{
			orientationHelper.stop();
			orientationHelper = null;
		}
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (previewContainer != null && preview != null)
		{
			previewContainer.removeView(preview);
			preview = null;
		}
	}
	
	@Override
	public void startPreview()
	{
		// While previewing, this switches cameras: id 0 reopens as 1, and any other id reopens as
		// 0.
		if (previewing)
		{
			release();
			openCamera(cameraId == 0 ? 1 : 0);
		}
	}
	
	public final void createCameraPreview(Camera.Size previewSize)
	{
		preview = new CameraPreview(activity, camera, previewSize);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// Index 0 places the preview beneath the container's other children, centered at its own
		// size.
		previewContainer.addView(preview, 0, layoutParams);
	}
	
	@Override
	public boolean hasFlash()
	{
		boolean result = false;
		
		// At least two supported flash modes are needed for true; no camera or a single mode gives
		// false.
		if (camera != null)
		{
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes != null)
				result = flashModes.size() > 1;
		}
		
		return result;
	}
	
	/**
	 * The flash mode code has the same mapping as in init.
	 */
	@Override
	public void setFlashMode(int rotation)
	{
		// Ignored unless previewing. The field is updated even when the mode is unsupported, and
		// it is the value openCamera applies to a later camera.
		if (previewing)
		{
			String flashMode;
			
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			
			switch (rotation)
			{
			case 0:
				flashMode = Camera.Parameters.FLASH_MODE_OFF;
				break;
			case 1:
				flashMode = Camera.Parameters.FLASH_MODE_ON;
				break;
			default:
				flashMode = Camera.Parameters.FLASH_MODE_AUTO;
			}
			
			this.flashMode = flashMode;
			
			if (flashModes != null && flashModes.contains(flashMode))
			{
				params.setFlashMode(flashMode);
				camera.setParameters(params);
			}
		}
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		try
		{
			// The picture is taken whether or not focusing succeeded, using the field camera and
			// this as the JPEG callback, so onPictureTaken receives the result.
			this.camera.takePicture(null, null, this);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			activity.finishWithCameraError(Utils.getExceptionText(e));
		}
	}
	
	@Override
	public void configureRecorder(MediaRecorder recorder)
	{
		if (orientationHelper != null)
		{
			orientationHelper.stop();
			orientationHelper = null;
		}
		
		// Preview is stopped and the camera unlocked before setCamera, since MediaRecorder needs
		// an unlocked camera.
		camera.stopPreview();
		camera.unlock();
		
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		CamcorderProfile profile;
		if (jpegQuality == 0)
		{
			// Non-zero cameraId values get the high profile of camera 1.
			if (cameraId == 0)
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			else
				profile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
		}
		else
		{
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			if (profile == null)
			{
				// When no low profile is found for the default camera, camera 0's low profile is
				// used with the output format forced to MPEG_4 at 15 frames per second.
				profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
				profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				profile.videoFrameRate = 15;
			}
		}
		
		recorder.setProfile(profile);
		recorder.setOrientationHint(activity.computeRotation(cameraId == 0));
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
	}
	
	@Override
	public void startRecording(MediaRecorder recorder)
	{
		// The recorder argument is not used; starting is left to the activity.
		activity.startRecorder();
	}
	
	@Override
	public boolean isRecordingReady()
	{
		return previewing;
	}
	
	@Override
	public void stopRecording()
	{
		if (orientationHelper != null)
		{
			orientationHelper.stop();
			orientationHelper = null;
		}
		
		// The focus mode is set to auto when supported so that autoFocus can run; its callback,
		// onAutoFocus, then takes the picture.
		Camera.Parameters params = camera.getParameters();
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(params);
		camera.autoFocus(this);
	}
	
	@Override
	public String processPhoto(Bitmap bitmap, CaptureActivity.ImageTransform transform, byte[] data)
	{
		File f = Utils.createUniqueFile(CaptureActivity.photoDirectory, ".jpg");
		if (f != null)
		{
			FileOutputStream outFile = null;
			try
			{
				outFile = new FileOutputStream(f);
				// Non-null bytes are written unchanged; null bytes mean the bitmap needs the
				// transform, flip or watermark applied first.
				if (data != null)
				{
					outFile.write(data);
					outFile.flush();
					return f.getAbsolutePath();
				}
				else
				{
					// flipHorizontal is passed as the grayscale argument, so that flag selects the
					// desaturated RGB_565 rendering; a null transform.matrix skips the transform.
					bitmap = rotateAndWatermark(bitmap, transform.matrix, flipHorizontal, watermarkText);
					if (bitmap != null)
					{
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outFile))
						{
							outFile.flush();
							return f.getAbsolutePath();
						}
						else
							activity.finishWithSaveError("Bitmap to JPEG compressing error.");
					}
					else
						activity.finishOutOfMemory();
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				activity.finishWithSaveError(Utils.getExceptionText(ioe));
			}
			finally
			{
				if (outFile != null)
				{
					try
					{
						outFile.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public void onPictureTaken(byte [] bitmapArray, Camera camera)
	{
		// Focus and preview are stopped before the activity check, so they stop even when no
		// activity is attached.
		camera.cancelAutoFocus();
		camera.stopPreview();
		if (activity == null)
			return;
		
		Bitmap bitmap = null;
		try
		{
			// A decode that runs out of memory is retried once after the low-memory notice and
			// garbage collection; a second failure ends the activity.
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		}
		catch (OutOfMemoryError oom)
		{
			App.NativeOnLowMemory();
			System.gc();
			try
			{
				bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
			}
			catch (OutOfMemoryError oom2)
			{
				activity.finishOutOfMemory();
				return;
			}
		}
		
		CaptureActivity.ImageTransform transform = new CaptureActivity.ImageTransform();
		if (applyOrientationMatrix)
		{
			transform.matrix = new Matrix();

			/**
			 * Mirror the image for the front camera
			 */
			if (cameraId == 1
					|| (!isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1)))
			{
				// Puts -1 in the x-scale slot, so x becomes -x; for example, 100 maps to -100, and
				// rotateAndWatermark shifts the negative bounds back to the origin.
				Matrix m = new Matrix();
				float[] scaleArray = new float[]
						{-1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
				m.setValues(scaleArray);

				transform.matrix.postConcat(m);
				transform.mirrored = true;
			}

			// The rotation follows the mirror concatenated above.
			transform.matrix.postRotate(transform.rotationDegrees = activity.computeRotation(cameraId == 0));
			// With no mirror and a rotation of 0, the matrix stays the identity and is dropped, so
			// no transform is drawn.
			if (transform.matrix.isIdentity())
			{
				transform.matrix = null;
			}

		}
		
		// If here any image processing, we can't use jpeg bytes array. Should use raw bitmap instead (further)
		if (transform.matrix != null
				|| flipHorizontal
				|| !watermarkText.isEmpty())
		{
			System.gc();
			// Dropping the bytes makes processPhoto take the re-rendering path, since the original
			// JPEG would lack these changes.
			bitmapArray = null;
		}

		if (activity.cameraReady)
		{
			// The flag is cleared before posting, so each ready state leads to one
			// PictureTakenHandler.
			activity.cameraReady = false;
			activity.runOnUiThread(new PictureTakenHandler(activity, bitmap, transform, bitmapArray));
		}
	}
}
