package app.webrtc.stream;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;

public class FrameBuffer implements FrameSink, Listener {

    public boolean running = false;
    public final List<FrameListener> listeners = new ArrayList<>();
    public List<Tile> tiles = new ArrayList<>();
    public boolean busy = false;
    public short orientation = 0;
    public int timestamp = 0;
    public Bitmap frame = null;

    @Override
    public void stop() {
        running = false;
        ExecutorPool.executor.execute(new StopTask(this));
    }

    @Override
    public void start() {
        running = true;
        ExecutorPool.executor.execute(new StartTask(this));
    }

    // Обработка кадров
    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Frames are dropped while one is being processed or nobody listens.
        if (busy || listeners.isEmpty() || videoFrame == null)
            return;
        busy = true;
        // Retained because the frame is used on another thread after this callback returns;
        // FrameTask owns the release.
        videoFrame.retain();
        ExecutorPool.executor.execute(new FrameTask(this, videoFrame));
    }
}
