package e.b.a;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/** The switch-camera button: the backend's startPreview opens the next camera. */
public class m0 implements View.OnClickListener
{
    public final CaptureActivity activity;

    public m0(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if(activity.cameraReady && activity.camera != null) activity.camera.startPreview();
    }
}
