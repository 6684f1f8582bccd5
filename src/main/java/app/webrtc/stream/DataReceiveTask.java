package app.webrtc.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.e1c.mobile.App;

import java.nio.ByteBuffer;

/**
 * Handles one message of the "desktop" data channel (big-endian shorts after the 0x1C00 handshake
 * or 0x1C01 header). As the sharing side: the handshake lets frame info go out, "accept" (0x1000)
 * and a frame's acknowledgement (0x1002, id and tile count) let the next frame go, and "stop"
 * (0x1001) holds them back. As the viewing side: frame info (0x0000) and close (0x0001) report
 * the peer's sharing, size (0x0004) opens the accepted screen, and a frame header (0x0002) with its
 * tiles (0x0003) is drawn into the screen's bitmap, shown and acknowledged.
 */
public class DataReceiveTask implements Runnable {
    public final DataChannelSession session;
    public final ByteBuffer message;

    public DataReceiveTask(DataChannelSession session, ByteBuffer message) {
        this.session = session;
        this.message = message;
    }

    @Override
    public void run() {
        DataChannelSession s = session;
        ByteBuffer b = message;
        short header = b.getShort();
        short type = b.getShort();
        if (header == (short) 0x1C00) {
            s.enabled = true;
            if (s.pendingFrame.id != 0)
                s.sendFrameInfo(s.pendingFrame);
            return;
        }
        if (header != (short) 0x1C01)
            return;
        switch (type) {
            case 0x1000: // accept: the peer opens the screen and needs it whole
                if (b.getShort() == s.pendingFrame.id) {
                    s.dirty = true;
                    ExecutorPool.executor.execute(new StreamRefreshTask(s));
                }
                break;
            case 0x1002: // a frame was received
                if (b.getShort() == s.pendingFrame.id) {
                    s.dirty = true;
                    ExecutorPool.executor.execute(s::flush);
                }
                break;
            case 0x1001: // stop
                s.dirty = false;
                break;
            case 0x0000: // frame info
                s.sentState = new FrameInfo(b.getShort(), b.getShort(), b.getShort(), b.getShort(), b.get());
                s.manager.setRemoteScreenSharing(true);
                break;
            case 0x0001: // close
                if (b.getShort() == s.sentState.id) {
                    s.sentState = new FrameInfo();
                    s.manager.setRemoteScreenSharing(false);
                    if (s.currentId != 0) {
                        s.currentId = 0;
                        s.current.info = new FrameInfo();
                        s.current.bitmap = null;
                        s.manager.onScreenClosed();
                    }
                }
                break;
            case 0x0004: { // size
                short id = b.getShort();
                short width = b.getShort(), height = b.getShort(), dpi = b.getShort();
                if (id != s.currentId)
                    break;
                boolean opening = s.current.bitmap == null;
                s.current.info.width = width;
                s.current.info.height = height;
                s.current.info.dpi = dpi;
                s.frameSize.update(width, height);
                s.current.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (opening)
                    s.manager.openScreen(s.current);
                break;
            }
            case 0x0002: { // frame header: the tiles to come
                short id = b.getShort();
                b.getShort();
                b.getInt();
                short count = b.getShort();
                if (id != s.currentId)
                    break;
                s.reservedFirst = count;
                s.reservedSecond = 0;
                if (count == 0)
                    frameReceived(s, id);
                break;
            }
            case 0x0003: { // tile
                short id = b.getShort();
                b.getShort();
                short top = b.getShort(), left = b.getShort();
                byte[] data = new byte[b.getInt()];
                b.get(data);
                if (id != s.currentId || s.current.bitmap == null)
                    break;
                Bitmap tile = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (tile != null)
                    new Canvas(s.current.bitmap).drawBitmap(tile, left, top, null);
                if (++s.reservedSecond == s.reservedFirst)
                    frameReceived(s, id);
                break;
            }
        }
    }

    /** Shows the whole frame and acknowledges it, which lets the next one go. */
    public static void frameReceived(DataChannelSession s, short id) {
        Source view = s.current.source;
        if (view != null && s.current.bitmap != null && App.sActivity != null)
            App.sActivity.runOnUiThread(new DrawFrameTask(view, s.current.bitmap));
        s.sendShortPair(id, s.reservedSecond);
    }
}
