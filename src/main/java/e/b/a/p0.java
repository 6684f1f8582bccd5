package e.b.a;

import com.e1c.mobile.CaptureActivity;

/** Seeking in CaptureActivity's audio playback, as in its video playback. */
public class p0 extends h0
{
    public p0(CaptureActivity activity)
    {
        super(activity);
    }
}
