package app.webrtc.stream;

/**
 * Unregisters the session from its FrameBuffer so it gets no more tiles.
 */
public final class StreamRemoveTask implements Runnable {
    public final DataChannelSession session;

    @Override
    public final void run() {
        // sink must be a FrameBuffer or the cast throws.
        ((FrameBuffer) session.sink).listeners.remove(session);
    }

    public StreamRemoveTask(DataChannelSession session) {
        this.session = session;
    }
}
