package camera.capture.support;

import android.graphics.Bitmap;

import com.e1c.mobile.CaptureActivity;

import app.camera.support.PictureTakenHandler;

/** The Camera2 backend's photo review, the same as the legacy backend's. */
public class PhotoResultTask extends PictureTakenHandler
{
	public PhotoResultTask(CaptureActivity activity, Bitmap bitmap, CaptureActivity.ImageTransform transform, byte[] jpegData)
	{
		super(activity, bitmap, transform, jpegData);
	}
}
