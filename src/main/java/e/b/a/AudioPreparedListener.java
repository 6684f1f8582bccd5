package e.b.a;

import android.media.MediaPlayer;

import com.e1c.mobile.CaptureActivity;

/** The recorded audio is ready to play: its duration is shown and bounds the seek bar. */
public class AudioPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final CaptureActivity activity;

    public AudioPreparedListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        activity.durationTextView.setText(activity.formatTime(player.getDuration()));
        activity.seekBar.setMax(player.getDuration());
    }
}
