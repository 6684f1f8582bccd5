// Stand-in for the WebRTC Java API (org.webrtc), plain Java with no native code and no real media:
// the microphone's source.
package org.webrtc;

public class AudioSource {
}
