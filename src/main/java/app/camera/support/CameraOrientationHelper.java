package app.camera.support;

import android.hardware.Camera;
import android.view.OrientationEventListener;

import com.e1c.mobile.App;

/**
 * While the legacy camera previews with single-shot autofocus, focuses again each time the device
 * is turned to another quarter; stop ends it before the picture's own focus or the recorder.
 */
@SuppressWarnings("deprecation")
public class CameraOrientationHelper extends OrientationEventListener
{
	public final Camera camera;
	public int quarter = -1;

	public CameraOrientationHelper(Camera camera)
	{
		super(App.sActivity);
		this.camera = camera;
		enable();
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		if(orientation == ORIENTATION_UNKNOWN) return;
		int current = (orientation + 45) / 90 % 4;
		if(quarter != -1 && current != quarter)
		{
			try
			{
				if(Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode()))
					camera.autoFocus(null);
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		quarter = current;
	}

	public void stop()
	{
		disable();
	}
}
