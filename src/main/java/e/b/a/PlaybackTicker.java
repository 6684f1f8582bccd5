package e.b.a;

import android.media.MediaPlayer;

import com.e1c.mobile.CaptureActivity;

/**
 * The 50 ms tick of CaptureActivity's video playback: it moves the elapsed time and the seek bar
 * and, at the end of the video, returns to the start.
 */
public class PlaybackTicker implements Runnable
{
    public final CaptureActivity activity;

    public PlaybackTicker(CaptureActivity activity)
    {
        this.activity = activity;
    }

    /** Shows the play icon again once playback has ended. */
    public void playbackEnded()
    {
        activity.resetPlayIcon();
    }

    @Override
    public void run()
    {
        if(activity.handler == null) return;
        MediaPlayer player = activity.mediaPlayer;
        if(activity.isPlaying && player != null)
        {
            long now = System.currentTimeMillis();
            activity.playbackPosition = Math.min(activity.playbackPosition + now - activity.lastTickTime, player.getDuration());
            activity.lastTickTime = now;
            if(!player.isPlaying())
            {
                activity.playbackPosition = 0;
                playbackEnded();
            }
            activity.elapsedTextView.setText(activity.formatTime(activity.playbackPosition));
            activity.seekBar.setProgress((int) activity.playbackPosition);
        }
        activity.handler.postDelayed(this, 50);
    }
}
