/*
 * A shared single-instance audio focus listener that ignores every focus change it receives.
 */
package app.webrtc.stream;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public static final AudioFocusListener INSTANCE = new AudioFocusListener();

    @Override
    public final void onAudioFocusChange(int i) {
    }
}
