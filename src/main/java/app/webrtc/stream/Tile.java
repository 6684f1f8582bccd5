package app.webrtc.stream;

/** A 128x128 piece of a screen frame at (left, top), as PNG bytes; null data is unchanged. */
public class Tile {
    public static final int SIZE = 128;

    public short top;
    public short left;
    public byte[] data;
}
