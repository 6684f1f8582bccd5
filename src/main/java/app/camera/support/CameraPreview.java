package app.camera.support;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.e1c.mobile.CaptureActivity;

import java.io.IOException;
import java.util.List;

/**
 * The legacy camera's preview surface: once it exists the camera previews on it, at the supported
 * preview size closest to the picture's shape (the largest one without a picture size), and the
 * view keeps that shape, turned upright.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	public final CaptureActivity activity;
	public final Camera camera;
	public Camera.Size previewSize;

	public CameraPreview(CaptureActivity activity, Camera camera, Camera.Size pictureSize)
	{
		super(activity);
		this.activity = activity;
		this.camera = camera;
		Camera.Parameters params = camera.getParameters();
		previewSize = chooseSize(params.getSupportedPreviewSizes(), pictureSize);
		if(previewSize != null)
		{
			params.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(params);
		}
		getHolder().addCallback(this);
	}

	public static Camera.Size chooseSize(List<Camera.Size> sizes, Camera.Size pictureSize)
	{
		Camera.Size best = null;
		if(sizes == null) return null;
		for(Camera.Size size : sizes)
		{
			double shapeDiff = pictureSize == null ? 0 :
				Math.abs((double) size.width / size.height - (double) pictureSize.width / pictureSize.height);
			double bestDiff = best == null || pictureSize == null ? 0 :
				Math.abs((double) best.width / best.height - (double) pictureSize.width / pictureSize.height);
			if(best == null || shapeDiff < bestDiff - 0.01 || (Math.abs(shapeDiff - bestDiff) <= 0.01 && size.width > best.width))
				best = size;
		}
		return best;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if(previewSize != null && width > 0 && height > 0)
		{
			// The preview is turned 90 degrees, so its height runs along the view's width.
			float scale = Math.min((float) width / previewSize.height, (float) height / previewSize.width);
			width = Math.round(previewSize.height * scale);
			height = Math.round(previewSize.width * scale);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			activity.finishWithCameraError(e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
