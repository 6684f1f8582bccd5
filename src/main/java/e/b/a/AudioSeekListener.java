package e.b.a;

import com.e1c.mobile.CaptureActivity;

/** Seeking in CaptureActivity's audio playback, as in its video playback. */
public class AudioSeekListener extends PlaybackSeekListener
{
    public AudioSeekListener(CaptureActivity activity)
    {
        super(activity);
    }
}
