package e.b.a;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.e1c.mobile.CaptureActivity;

import java.io.IOException;

/**
 * Plays the recorded video on CaptureActivity's texture view once its surface exists: the view
 * takes the video's size, and the duration and seek bar are set from it.
 */
public class VideoSurfaceListener implements TextureView.SurfaceTextureListener
{
    public final CaptureActivity activity;
    public final CaptureActivity.AspectTextureView view;

    public VideoSurfaceListener(CaptureActivity activity, CaptureActivity.AspectTextureView view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
    {
        MediaPlayer player = new MediaPlayer();
        try
        {
            player.setDataSource(activity.outputPath);
            player.setSurface(new Surface(texture));
            player.prepare();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            player.release();
            return;
        }
        activity.mediaPlayer = player;
        view.videoWidth = player.getVideoWidth();
        view.videoHeight = player.getVideoHeight();
        view.requestLayout();
        activity.durationTextView.setText(activity.formatTime(player.getDuration()));
        activity.seekBar.setMax(player.getDuration());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
    {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture)
    {
    }
}
