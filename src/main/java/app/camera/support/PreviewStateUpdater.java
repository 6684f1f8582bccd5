package app.camera.support;

import com.e1c.mobile.CameraOldImpl;

/** Shows CaptureActivity's camera controls while the legacy camera previews, and hides them after. */
public class PreviewStateUpdater implements Runnable
{
	public final CameraOldImpl impl;

	public PreviewStateUpdater(CameraOldImpl impl)
	{
		this.impl = impl;
	}

	@Override
	public void run()
	{
		impl.activity.addButtons(impl.previewing);
	}
}
