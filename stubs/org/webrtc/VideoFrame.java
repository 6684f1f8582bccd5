// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a frame: its pixel buffer, its rotation in degrees and its time, counted by retain/release.
package org.webrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
        I420Buffer toI420();
        void retain();
        void release();
    }

    /** Planar YUV 4:2:0: full-size Y, half-size U and V. */
    public interface I420Buffer extends Buffer {
        java.nio.ByteBuffer getDataY();
        java.nio.ByteBuffer getDataU();
        java.nio.ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }

    final Buffer buffer;
    final int rotation;
    final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
