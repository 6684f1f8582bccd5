package app.webrtc.stream;

/** Capture started: the buffer's sessions start, with the last frame when there is one. */
public class StartTask implements Runnable {
    public final FrameBuffer buffer;

    public StartTask(FrameBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        for (FrameListener listener : buffer.listeners) {
            listener.start();
            if (buffer.frame != null) {
                listener.setSize((short) buffer.frame.getWidth(), (short) buffer.frame.getHeight());
                listener.submitTiles(buffer.tiles, buffer.orientation, buffer.timestamp);
            }
        }
    }
}
