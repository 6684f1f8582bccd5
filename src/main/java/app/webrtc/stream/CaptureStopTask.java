package app.webrtc.stream;

import java.nio.ByteBuffer;

/**
 * Clears the accepted frame info, stops capture and notifies the peer with the given code.
 */
public final class CaptureStopTask implements Runnable {
    public final DataChannelSession session;
    public final short code;

    @Override
    public final void run() {
        session.current.info = new FrameInfo();
        session.manager.onScreenClosed();
        // The message goes out only while frame info is accepted; currentId is cleared first so a
        // second run sends nothing.
        if (session.currentId != 0) {
            session.currentId = 0;
            // Six bytes: message header, subtype and the code, each a big-endian short.
            ByteBuffer b = ByteBuffer.allocateDirect(6);
            b.putShort((short) 0x1C01);
            b.putShort((short) 0x1001);
            b.putShort(code);
            session.send(b);
        }
    }

    public CaptureStopTask(DataChannelSession session, short code) {
        this.session = session;
        this.code = code;
    }
}
