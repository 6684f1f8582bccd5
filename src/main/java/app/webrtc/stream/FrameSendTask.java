package app.webrtc.stream;

import java.nio.ByteBuffer;

public final class FrameSendTask implements Runnable {
    public final DataChannelSession session;
    public final FrameInfo frameInfo;
    public final short id;

    @Override
    public final void run() {
        // подтверждение
        if (session.sentState.id == 0) {
            return;
        }
        session.currentId = frameInfo.id;
        session.current.info = frameInfo;
        // Stores the accepted size and marks the session ready before the reply goes out.
        session.frameSize.update(frameInfo.width, frameInfo.height);
        session.ready = true;
        // Отправка
        ByteBuffer b = ByteBuffer.allocateDirect(6);
        // Reply carries the request id given to the constructor, not frameInfo.id.
        b.putShort((short) 0x1C01);
        b.putShort((short) 0x1000);
        b.putShort(id);
        session.send(b);
    }

    public FrameSendTask(
            DataChannelSession session, FrameInfo frameInfo, short id) {
        this.session = session;
        this.frameInfo = frameInfo;
        this.id = id;
    }
}
