package app.camera.support;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.e1c.mobile.CaptureActivity;

import e.b.a.PhotoReviewView;

/**
 * Shows a taken photo for review with OK and close, while ProcessingTask writes it. The camera is
 * released first; closing the review reopens it.
 */
public class PictureTakenHandler implements Runnable
{
	public final CaptureActivity activity;
	public final Bitmap bitmap;
	public final CaptureActivity.ImageTransform transform;
	public final byte[] jpegData;

	public PictureTakenHandler(CaptureActivity activity, Bitmap bitmap, CaptureActivity.ImageTransform transform, byte[] jpegData)
	{
		this.activity = activity;
		this.bitmap = bitmap;
		this.transform = transform;
		this.jpegData = jpegData;
	}

	@Override
	public void run()
	{
		CaptureActivity a = activity;
		a.camera.release();

		a.previewRoot = new CaptureActivity.RotatableLayout(a);
		a.previewController = new PhotoReviewView(a, bitmap, transform);
		a.previewRoot.addView(a.previewController, new FrameLayout.LayoutParams(-1, -1));
		a.container.addView(a.previewRoot, new FrameLayout.LayoutParams(-1, -1));

		a.overlayRoot = new CaptureActivity.RotatableLayout(a);
		a.addOkButton(a.overlayRoot);
		a.addCloseButton(a.overlayRoot, false);
		a.container.addView(a.overlayRoot, new FrameLayout.LayoutParams(-1, -1));
		a.overlayRoot.setRotation(CaptureActivity.displayRotation);

		a.photoTask = a.new ProcessingTask(a.camera, bitmap, transform, jpegData);
		a.photoTask.execute();
	}
}
