package app.webrtc.stream;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/** Shows a received screen frame in its view, on the UI thread. */
public class DrawFrameTask implements Runnable {
    public final Source view;
    public final Bitmap frame;

    public DrawFrameTask(Source view, Bitmap frame) {
        this.view = view;
        this.frame = frame;
    }

    @Override
    public void run() {
        View target = (View) view;
        target.setBackground(new BitmapDrawable(target.getResources(), frame.copy(frame.getConfig(), false)));
    }
}
