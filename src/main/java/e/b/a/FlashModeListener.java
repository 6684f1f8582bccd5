package e.b.a;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/** The flash button steps the flash mode off (0), on (1), auto (2) and back to off. */
public class FlashModeListener implements View.OnClickListener
{
    public final CaptureActivity activity;

    public FlashModeListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.flashlightMode = (activity.flashlightMode + 1) % 3;
        activity.updateFlashIcon();
        if(activity.camera != null) activity.camera.setFlashMode(activity.flashlightMode);
    }
}
