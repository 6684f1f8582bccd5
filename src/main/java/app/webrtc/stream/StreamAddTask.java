package app.webrtc.stream;

public final class StreamAddTask implements Runnable {

    public final DataChannelSession session;

    @Override
    public final void run() {
        FrameBuffer fb = (FrameBuffer) session.sink;
        // Adding twice has no effect.
        if (fb.listeners.contains(session)) return;
        fb.listeners.add(session);
        // A session joining a running buffer is started and gets the last frame at once instead of
        // waiting for the next one.
        if (!fb.running) return;
        session.start();
        if (fb.frame == null) return;
        session.setSize((short) fb.frame.getWidth(), (short) fb.frame.getHeight());
        session.submitTiles(fb.tiles, fb.orientation, fb.timestamp);
    }

    public StreamAddTask(DataChannelSession session) {
        this.session = session;
    }
}
