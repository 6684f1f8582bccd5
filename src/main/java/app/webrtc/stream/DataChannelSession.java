package app.webrtc.stream;

import com.e1c.mobile.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;

/**
 * Manages a WebRTC DataChannel–based screen streaming session.
 * Responds to session handshake messages, sends size/frame messages,
 * and submits tile-based images over the channel.
 */
public class DataChannelSession implements FrameTransport, FrameListener {

    /**
     * Shared by all sessions and pre-incremented, so the first id is 1 and 0 stays free to mean
     * "none".
     */
    public static short nextSessionId;
    /**
     * The WebRTC data channel used for transmitting frame data.
     */
    public DataChannel channel;
    /**
     * Identifier of the accepted frame info; 0 when none.
     */
    public short currentId;
    public short reservedFirst;
    public short reservedSecond;
    /**
     * Whether frame info messages may be sent.
     */
    public boolean enabled = false;
    /**
     * Frame info state; a non-zero id allows accepting incoming frame info.
     */
    public FrameInfo sentState = new FrameInfo();
    /**
     * Set once incoming frame info has been accepted.
     */
    public boolean ready = true;
    public final SizeTracker frameSize = new SizeTracker();
    /**
     * Current frame state including metadata and associated bitmap.
     */
    public final FrameState current = new FrameState();
    /**
     * Indicates whether streaming has started for this session.
     */
    public boolean started = false;
    /**
     * Cleared on reset; checked by isIdle().
     */
    public boolean awaiting = false;
    /**
     * Metadata for the next frame to be sent.
     */
    public FrameInfo pendingFrame = new FrameInfo();
    /**
     * Current width of the frame in pixels.
     */
    public short width = 0;
    /**
     * Current height of the frame in pixels.
     */
    public short height = 0;
    /**
     * Indicates whether a frame may be sent by flush().
     */
    public boolean dirty = false;
    /**
     * Indicates whether the frame is fully prepared and ready for transmission.
     */
    public boolean frameReady = false;
    /**
     * True if the frame size has changed and a size message should be sent.
     */
    public boolean sizeChanged = false;
    /**
     * Timestamp of the current frame.
     */
    public int timestamp = 0;
    /**
     * Orientation of the frame.
     */
    public short orientation = 0;
    public List<Tile> tiles = new ArrayList<>();
    /**
     * Reference to the WebRTC connection manager.
     */
    public ConnectionHost manager;
    /**
     * Source of the frames sent over the channel.
     */
    public FrameSink sink;

    // Обновление настроек
    public final void sendFrameInfo(FrameInfo f) {
        if (!enabled)
            return;
        // Thirteen bytes: six shorts and one mode byte.
        ByteBuffer b = ByteBuffer.allocateDirect(13);
        b.putShort((short) 0x1C01);
        b.putShort((short) 0x0);
        b.putShort(f.id);
        b.putShort(f.width);
        b.putShort(f.height);
        b.putShort(f.dpi);
        b.put(f.mode);
        send(b);
    }

    public void attachChannel(DataChannel channel) {
        // The old channel's observer is removed before the new channel is set; a null channel
        // leaves the old reference in place.
        if (this.channel != null)
            this.channel.unregisterObserver();
        if (channel == null)
            return;
        this.channel = channel;
        final DataChannel thisChannel = channel;

        // A channel already open would get no state-change callback, so the handshake is sent at
        // once.
        if (this.channel.state() == DataChannel.State.OPEN)
            sendHandshake();

        this.channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                DataChannelSession self = DataChannelSession.this;
                ByteBuffer b = buffer.data;
                // Messages under four bytes cannot hold the header and are dropped.
                if (b.limit() < 4)
                    return;
                // The data is copied because the WebRTC buffer may be reused once onMessage
                // returns; the copy is handled on the receive executor.
                byte[] bytes = new byte[b.remaining()];
                b.get(bytes);
                b = ByteBuffer.wrap(bytes);
                ExecutorPool.receiveExecutor.execute(new DataReceiveTask(self, b));
            }

            @Override
            public void onStateChange() {
                // OPEN
                if (thisChannel.state() == DataChannel.State.OPEN) {
                    sendHandshake();
                } else if (DataChannelSession.this.channel.state() == DataChannel.State.CLOSED) {
                    // a closed channel needs no extra handling
                }
            }

        });

        if (sink != null)
            ExecutorPool.executor.execute(new StreamAddTask(this));
    }

    @Override
    public void reset() {
        started = false;
        short id = pendingFrame.id;
        // With no pending frame info nothing was announced, so no close message is sent and the
        // other flags stay as they are.
        if (id == 0)
            return;
        ByteBuffer b = ByteBuffer.allocateDirect(6);
        b.putShort((short) 0x1C01);
        b.putShort((short) 0x0001);
        b.putShort(id);
        send(b);
        awaiting = false;
        dirty = false;
        pendingFrame = new FrameInfo();
    }

    /**
     * Constructs a new DataChannelSession with the given manager and sink.
     */

    public DataChannelSession(ConnectionHost manager, FrameSink sink) {
        this.manager = manager;
        this.sink = sink;
    }

    // Срабатывает при открытии data-channel
    public final void sendHandshake() {
        ByteBuffer b = ByteBuffer.allocateDirect(8);
        b.putShort((short) 0x1C00);
        b.putShort((short) 0x0);
        b.putInt(1);
        send(b);
    }

    @Override
    public void submitTiles(List<Tile> frame, short orientation, int timestamp) {
        if (!started)
            return;
        this.orientation = orientation;
        this.timestamp = timestamp;
        // The first submit after a reset announces new frame info with a fresh id before any
        // tiles.
        if (pendingFrame.id == 0) {
            FrameInfo f = pendingFrame = new FrameInfo(++nextSessionId, width, height, (short) Utils.getScreenDpi(), (byte) 0x0);
            sizeChanged = false;
            sendFrameInfo(f);
        }
        for (Tile source : frame) {
            // Tiles are 128 pixels square; a tile at left 256, top 128 on a 300-wide frame (3
            // columns) goes to slot 1*3+2 = 5.
            int column = source.left / Tile.SIZE;
            int row = source.top / Tile.SIZE;
            int columns = (int) Math.ceil(width / (double) Tile.SIZE);
            Tile target = tiles.get(row * columns + column);
            target.top = source.top;
            target.left = source.left;
            target.data = source.data;
        }
        frameReady = true;
        flush();
    }

    @Override
    public void setSize(short width, short height) {
        // Tiles are rebuilt to cover the frame; 300x200 gives 3x2 = 6 tiles.
        this.width = width;
        this.height = height;
        sizeChanged = true;
        tiles.clear();
        int countX = (int) Math.ceil(width / (double) Tile.SIZE);
        int countY = (int) Math.ceil(height / (double) Tile.SIZE);
        tiles = new ArrayList<>();
        for (int i = 0; i < countX * countY; i++)
            tiles.add(new Tile());
    }

    @Override
    public boolean isIdle() {
        // Idle when nothing is announced, or when awaiting and dirty are both set.
        return ((awaiting && dirty) || pendingFrame.id == 0);
    }

    @Override
    public void start() {
        started = true;
    }

    public final void flush() {
        // Sends only when a frame is ready and dirty allows it; dirty is cleared below so each
        // permission sends one frame.
        if (!dirty || !frameReady)
            return;
        if (sizeChanged) {
            FrameInfo f = pendingFrame;
            f.width = width;
            f.height = height;
            sizeChanged = false;
            // Отправка
            ByteBuffer b = ByteBuffer.allocateDirect(12);
            b.putShort((short) 0x1C01);
            b.putShort((short) 0x0004);
            b.putShort(f.id);
            b.putShort(f.width);
            b.putShort(f.height);
            b.putShort(f.dpi);
            send(b);
        }
        short count = 0;
        // Only tiles with data are counted and sent; others are unchanged since the last frame.
        for (Tile t : tiles)
            if (t.data != null)
                count += 1;
        dirty = false;
        short id = pendingFrame.id;
        short orientation = this.orientation;
        int timestamp = this.timestamp;

        ByteBuffer b = ByteBuffer.allocateDirect(14);
        b.putShort((short) 0x1C01);
        b.putShort((short) 0x0002);
        b.putShort(id);
        b.putShort(orientation);
        b.putInt(timestamp);
        b.putShort(count);
        send(b);

        for (Tile t : tiles) {
            byte[] array = t.data;
            if (array == null)
                continue;
            ByteBuffer o = ByteBuffer.wrap(array);
            short top = t.top;
            short left = t.left;

            // Sixteen-byte header (six shorts and an int length) then the tile bytes.
            ByteBuffer packet = ByteBuffer.allocateDirect(16 + o.capacity()).putShort((short) 0x1C01).putShort((short) 0x0003).putShort(id).putShort(orientation).putShort(top).putShort(left).putInt(o.capacity());
            ((Buffer) o).rewind();
            packet.put(o);
            send(packet);
            // Cleared so the same tile is not sent again in the next frame.
            t.data = null;
        }
        frameReady = false;
    }

    public final void sendShortPair(short first, short second) {
        ByteBuffer b = ByteBuffer.allocateDirect(8);
        b.putShort((short) 0x1C01);
        b.putShort((short) 0x1002);
        b.putShort(first);
        b.putShort(second);
        send(b);
    }

    // отправка данных по data-channel
    public final void send(ByteBuffer b) {
        // Rewound because the put calls left the position at the end; sent as a binary message.
        b.rewind();
        channel.send(new DataChannel.Buffer(b, true));
    }

}
