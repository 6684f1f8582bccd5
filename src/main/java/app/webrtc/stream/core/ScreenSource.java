package app.webrtc.stream.core;

import app.webrtc.stream.Listener;
import app.webrtc.stream.ListenerRegistry;

import org.webrtc.VideoFrame;

/** The local screen as a source: its observers hear when capture starts and stops and get its frames. */
public abstract class ScreenSource extends ListenerRegistry {
    public void addObserver(Listener listener) {
        addListener(listener);
    }

    public void removeObserver(Listener listener) {
        removeListener(listener);
    }

    public void stopCapture() {
        reset();
    }

    public void deliver(VideoFrame frame) {
        synchronized (listeners) {
            for (Listener listener : listeners)
                listener.onFrame(frame);
        }
    }
}
