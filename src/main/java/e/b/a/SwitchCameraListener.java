package e.b.a;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/** The switch-camera button: the backend's startPreview opens the next camera. */
public class SwitchCameraListener implements View.OnClickListener
{
    public final CaptureActivity activity;

    public SwitchCameraListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if(activity.cameraReady && activity.camera != null) activity.camera.startPreview();
    }
}
