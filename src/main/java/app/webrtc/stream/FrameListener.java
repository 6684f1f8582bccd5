package app.webrtc.stream;

import java.util.List;

/** Takes the tiles of the shared screen's frames from the FrameBuffer. */
public interface FrameListener {
    void start();
    void reset();
    boolean isIdle();
    void setSize(short width, short height);
    void submitTiles(List<Tile> tiles, short orientation, int timestamp);
}
