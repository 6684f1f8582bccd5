package e.b.a;

import com.e1c.mobile.CaptureActivity;

/** The 50 ms tick of CaptureActivity's audio playback, as that of its video playback. */
public class AudioPlaybackTicker extends PlaybackTicker
{
    public AudioPlaybackTicker(CaptureActivity activity)
    {
        super(activity);
    }

    @Override
    public void playbackEnded()
    {
        activity.resetPlaybackState();
    }
}
