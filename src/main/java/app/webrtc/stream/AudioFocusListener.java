package app.webrtc.stream;

import android.media.AudioManager;

import com.e1c.mobile.Utils;

/**
 * Registered as the audio focus listener; focus changes cause no action.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public static final AudioFocusListener INSTANCE = new AudioFocusListener();

    @Override
    public final void onAudioFocusChange(int i) {
        boolean existsExternalListener = Utils.debugEnabled;
    }
}
