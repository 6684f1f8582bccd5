// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// constraints of an offer or answer (none are needed here).
package org.webrtc;

public class MediaConstraints {
}
