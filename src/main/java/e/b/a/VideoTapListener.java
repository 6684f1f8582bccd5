package e.b.a;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/** A tap on the played video plays or pauses it, as the play button does. */
public class VideoTapListener implements View.OnClickListener
{
    public final CaptureActivity activity;

    public VideoTapListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if(activity.playButton != null) activity.onClick(activity.playButton);
    }
}
