package app.webrtc.stream;

/** The size of the accepted screen. */
public class SizeTracker {
    public short width;
    public short height;

    public void update(short width, short height) {
        this.width = width;
        this.height = height;
    }
}
