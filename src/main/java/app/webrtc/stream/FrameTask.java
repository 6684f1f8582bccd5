package app.webrtc.stream;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;

/**
 * Turns a captured screen frame into 128x128 PNG tiles. The buffer keeps the frame and all its
 * tiles (for sessions that join later); the sessions get every tile after a size change and only
 * the changed ones otherwise. The frame is released and the buffer freed for the next one.
 */
public class FrameTask implements Runnable {
    public final FrameBuffer buffer;
    public final VideoFrame videoFrame;

    public FrameTask(FrameBuffer buffer, VideoFrame videoFrame) {
        this.buffer = buffer;
        this.videoFrame = videoFrame;
    }

    @Override
    public void run() {
        try {
            Bitmap previous = buffer.frame;
            Bitmap frame = toBitmap(videoFrame.getBuffer().toI420());
            boolean resized = previous == null || previous.getWidth() != frame.getWidth() || previous.getHeight() != frame.getHeight();
            List<Tile> all = new ArrayList<>();
            List<Tile> changed = new ArrayList<>();
            for (int top = 0; top < frame.getHeight(); top += Tile.SIZE) {
                for (int left = 0; left < frame.getWidth(); left += Tile.SIZE) {
                    int width = Math.min(Tile.SIZE, frame.getWidth() - left);
                    int height = Math.min(Tile.SIZE, frame.getHeight() - top);
                    Bitmap piece = Bitmap.createBitmap(frame, left, top, width, height);
                    Tile tile = new Tile();
                    tile.top = (short) top;
                    tile.left = (short) left;
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    piece.compress(Bitmap.CompressFormat.PNG, 100, png);
                    tile.data = png.toByteArray();
                    all.add(tile);
                    if (resized || !piece.sameAs(Bitmap.createBitmap(previous, left, top, width, height)))
                        changed.add(tile);
                }
            }
            buffer.frame = frame;
            buffer.tiles = all;
            buffer.orientation = (short) videoFrame.getRotation();
            buffer.timestamp = (int) (videoFrame.getTimestampNs() / 1000000);
            for (FrameListener listener : buffer.listeners) {
                if (resized)
                    listener.setSize((short) frame.getWidth(), (short) frame.getHeight());
                listener.submitTiles(resized ? all : changed, buffer.orientation, buffer.timestamp);
            }
        } finally {
            videoFrame.release();
            buffer.busy = false;
        }
    }

    /** BT.601 YUV 4:2:0 to ARGB. */
    public static Bitmap toBitmap(VideoFrame.I420Buffer i420) {
        int width = i420.getWidth(), height = i420.getHeight();
        ByteBuffer y = i420.getDataY(), u = i420.getDataU(), v = i420.getDataV();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = (y.get(row * i420.getStrideY() + col) & 0xFF) - 16;
                int cb = (u.get(row / 2 * i420.getStrideU() + col / 2) & 0xFF) - 128;
                int cr = (v.get(row / 2 * i420.getStrideV() + col / 2) & 0xFF) - 128;
                int r = clamp((298 * luma + 409 * cr + 128) >> 8);
                int g = clamp((298 * luma - 100 * cb - 208 * cr + 128) >> 8);
                int b = clamp((298 * luma + 516 * cb + 128) >> 8);
                pixels[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        i420.release();
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
