package camera.capture.support;

import com.e1c.mobile.CameraNewImpl;

/** Hides CaptureActivity's camera controls once the Camera2 preview is no longer ready. */
public class StopRecordingTask implements Runnable
{
	public final CameraNewImpl impl;

	public StopRecordingTask(CameraNewImpl impl)
	{
		this.impl = impl;
	}

	@Override
	public void run()
	{
		impl.activity.addButtons(impl.recording);
	}
}
