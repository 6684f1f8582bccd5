// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// an I420 buffer held in Java memory.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    final int width, height;
    final ByteBuffer y, u, v;
    int references = 1;

    JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        y = ByteBuffer.allocateDirect(width * height);
        u = ByteBuffer.allocateDirect(((width + 1) / 2) * ((height + 1) / 2));
        v = ByteBuffer.allocateDirect(((width + 1) / 2) * ((height + 1) / 2));
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    /** A black frame: luma 16, chroma 128. */
    static JavaI420Buffer black(int width, int height) {
        JavaI420Buffer buffer = new JavaI420Buffer(width, height);
        ScreenCapturerAndroid.fill(buffer.y, (byte) 16);
        ScreenCapturerAndroid.fill(buffer.u, (byte) 128);
        ScreenCapturerAndroid.fill(buffer.v, (byte) 128);
        return buffer;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return y.duplicate(); }
    @Override public ByteBuffer getDataU() { return u.duplicate(); }
    @Override public ByteBuffer getDataV() { return v.duplicate(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public synchronized void retain() {
        references++;
    }

    @Override
    public synchronized void release() {
        references--;
    }
}
