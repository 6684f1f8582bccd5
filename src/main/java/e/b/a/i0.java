package e.b.a;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/** A tap on the played video plays or pauses it, as the play button does. */
public class i0 implements View.OnClickListener
{
    public final CaptureActivity activity;

    public i0(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if(activity.playButton != null) activity.onClick(activity.playButton);
    }
}
