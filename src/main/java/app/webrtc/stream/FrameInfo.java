package app.webrtc.stream;

/** A shared screen as announced: its id (0 is none), size, density and mode. */
public class FrameInfo {
    public short id;
    public short width;
    public short height;
    public short dpi;
    public byte mode;

    public FrameInfo() {
    }

    public FrameInfo(short id, short width, short height, short dpi, byte mode) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.mode = mode;
    }
}
