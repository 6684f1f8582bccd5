package app.webrtc.stream;

public final class StreamRefreshTask implements Runnable {
    public final DataChannelSession session;

    @Override
    public final void run() {
        FrameBuffer fb = (FrameBuffer) session.sink;
        // Nothing is resent if the session left, capture stopped, or no frame exists yet.
        if (!fb.listeners.contains(session) || !fb.running || fb.frame == null) {
            return;
        }
        // setSize clears the tiles and marks the size as changed, so the size message is resent
        // with the full frame.
        session.setSize((short) fb.frame.getWidth(), (short) fb.frame.getHeight());
        session.submitTiles(fb.tiles, fb.orientation, fb.timestamp);
    }

    public StreamRefreshTask(DataChannelSession session) {
        this.session = session;
    }
}
