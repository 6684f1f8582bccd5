// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// a width and a height.
package org.webrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
