package e.b.a;

import android.content.Context;
import android.view.OrientationEventListener;

import com.e1c.mobile.CaptureActivity;

/**
 * Follows the device's turn while CaptureActivity is locked to portrait: the display rotation
 * becomes the opposite of the nearest quarter turn, and the controls turn with it.
 */
public class ControlsOrientationListener extends OrientationEventListener
{
    public final CaptureActivity activity;

    public ControlsOrientationListener(CaptureActivity activity, Context context, int rate)
    {
        super(context, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation)
    {
        if(orientation == ORIENTATION_UNKNOWN) return;
        int quarter = ((orientation + 45) / 90 % 4) * 90;
        int rotation = (360 - quarter) % 360;
        if(rotation != CaptureActivity.displayRotation)
        {
            int old = CaptureActivity.displayRotation;
            CaptureActivity.displayRotation = rotation;
            activity.changeControlsOnOrientationChange(old, rotation);
        }
    }
}
