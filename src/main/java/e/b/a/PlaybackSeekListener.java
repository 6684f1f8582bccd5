package e.b.a;

import android.widget.SeekBar;

import com.e1c.mobile.CaptureActivity;

/** Seeking in CaptureActivity's video playback: a drag moves the player and the elapsed time. */
public class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener
{
    public final CaptureActivity activity;

    public PlaybackSeekListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(!fromUser || activity.mediaPlayer == null) return;
        activity.mediaPlayer.seekTo(progress);
        activity.playbackPosition = progress;
        activity.lastTickTime = System.currentTimeMillis();
        activity.elapsedTextView.setText(activity.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
