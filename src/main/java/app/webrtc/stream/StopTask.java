package app.webrtc.stream;

/** Capture stopped: the buffer's sessions tell their peers the screen is closed. */
public class StopTask implements Runnable {
    public final FrameBuffer buffer;

    public StopTask(FrameBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        for (FrameListener listener : buffer.listeners)
            listener.reset();
        buffer.frame = null;
        buffer.tiles.clear();
    }
}
