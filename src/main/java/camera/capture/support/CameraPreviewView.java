package camera.capture.support;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.e1c.mobile.CameraNewImpl;
import com.e1c.mobile.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Camera2 backend's preview. Once both its surface and the camera are there, openPreview
 * starts the preview session (with the photo reader in photo mode), marks the backend ready and
 * shows the camera controls.
 */
public class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener
{
	/** Preview sizes above this are not needed on screen. */
	public static final int MAX_PREVIEW_WIDTH = 1920;

	public final CaptureActivity activity;
	public final CameraNewImpl impl;
	public Size[] outputSizes;
	public Size previewSize;
	public Size videoSize;
	public int surfaceWidth, surfaceHeight;

	public CameraPreviewView(CaptureActivity activity, CameraNewImpl impl)
	{
		super(activity);
		this.activity = activity;
		this.impl = impl;
	}

	/** The largest size of the given shape up to MAX_PREVIEW_WIDTH wide, else the first choice. */
	public Size chooseOptimalSize(Size[] choices, int width, int height)
	{
		Size best = null;
		for(Size option : choices)
		{
			boolean sameShape = Math.abs((double) option.getWidth() / option.getHeight() - (double) width / height) < 0.01;
			if(sameShape && option.getWidth() <= MAX_PREVIEW_WIDTH && (best == null || option.getWidth() > best.getWidth()))
				best = option;
		}
		return best != null ? best : choices[0];
	}

	/** Video mode: the largest recorder size up to MAX_PREVIEW_WIDTH wide, and a preview of its shape. */
	public void setSizes(Size[] sizes)
	{
		outputSizes = sizes;
		Size[] recorderSizes = impl.videoSizes != null ? impl.videoSizes : sizes;
		for(Size option : recorderSizes)
			if(option.getWidth() <= MAX_PREVIEW_WIDTH && (videoSize == null || option.getWidth() > videoSize.getWidth()))
				videoSize = option;
		if(videoSize == null) videoSize = recorderSizes[0];
		previewSize = chooseOptimalSize(sizes, videoSize.getWidth(), videoSize.getHeight());
		setSurfaceTextureListener(this);
	}

	public Size getPreviewSize()
	{
		return previewSize;
	}

	public void openPreview(int width, int height)
	{
		SurfaceTexture texture = getSurfaceTexture();
		CameraDevice device = impl.cameraDevice;
		if(texture == null || device == null || previewSize == null) return;
		texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
		Surface surface = new Surface(texture);
		List<Surface> targets = new ArrayList<>(Arrays.asList(surface));
		if(impl.imageReader != null) targets.add(impl.imageReader.getSurface());
		try
		{
			impl.requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			impl.requestBuilder.addTarget(surface);
			device.createCaptureSession(targets, new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured(CameraCaptureSession session)
				{
					if(impl.cameraDevice == null) return;
					impl.captureSession = session;
					impl.captureState = 0;
					if(impl.continuousFocusSupported)
						impl.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
					impl.applyFlashMode(impl.requestBuilder);
					try
					{
						session.setRepeatingRequest(impl.requestBuilder.build(), impl.captureCallback, impl.backgroundHandler);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						activity.finishWithCameraError(e.getMessage());
						return;
					}
					impl.recording = true;
					activity.runOnUiThread(() -> activity.addButtons(true));
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session)
				{
					activity.finishWithCameraError("Configure Failed.");
				}
			}, impl.backgroundHandler);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			activity.finishWithCameraError(e.getMessage());
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if(previewSize != null && width > 0 && height > 0)
		{
			// The sensor's landscape frames show upright in the portrait screen.
			float scale = Math.min((float) width / previewSize.getHeight(), (float) height / previewSize.getWidth());
			width = Math.round(previewSize.getHeight() * scale);
			height = Math.round(previewSize.getWidth() * scale);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
	{
		surfaceWidth = width;
		surfaceHeight = height;
		if(impl.cameraDevice != null) openPreview(width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
	{
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture)
	{
	}
}
