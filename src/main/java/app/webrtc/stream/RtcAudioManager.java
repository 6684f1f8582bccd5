/*
 * Chooses the audio output for a call and drives Bluetooth SCO toward it. updateAudioDevice is the
 * hub: BluetoothReceiver, BluetoothTimeoutTask and the profile service listener change
 * BluetoothManager.state and then call it. It refreshes the headset list, starts SCO when a
 * headset is available, and picks Bluetooth, wired headset, earpiece or speakerphone in that
 * order. BluetoothManager.start must run first, because until the state leaves NONE the listener
 * and the list refresh do nothing.
 */
package app.webrtc.stream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.e1c.mobile.App;

public class RtcAudioManager {
    public boolean speakerOverride = false;
    public final AudioManager audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
    public int mode;
    public BroadcastReceiver wiredReceiver;
    public final BluetoothManager bluetooth = new BluetoothManager(this);
    public boolean bluetoothAvailable;
    /**
     * Starts false, so the speakerphone is the fallback unless something sets this true.
     */
    public boolean earpieceAvailable = false;
    public boolean wiredHeadsetOn;
    public boolean wiredHeadsetPlugged;
    /**
     * Starts null, so the first setAudioDevice call always applies its device.
     */
    public AudioDevice selectedDevice = null;

    public void updateAudioDevice() {
        Log.d("RTCAudioManager", "updateAudioDevice wired: " + wiredHeadsetOn + ", state:" + bluetooth.state);
        // The list is refreshed only in settled states, because updateDeviceList overwrites the
        // state and would lose SCO_CONNECTING or SCO_CONNECTED.
        if (bluetooth.state == BluetoothManager.BluetoothState.SCO_DISCONNECTING
                || bluetooth.state == BluetoothManager.BluetoothState.HEADSET_AVAILABLE
                || bluetooth.state == BluetoothManager.BluetoothState.HEADSET_UNAVAILABLE
        ) {
            bluetooth.updateDeviceList();
        }
        // Example: a headset connects, the refresh yields HEADSET_AVAILABLE, and startScoAudio
        // moves to SCO_CONNECTING. The selection below then falls back to wired, earpiece or
        // speaker until a later update sees SCO_CONNECTED and picks BLUETOOTH_HEADSET.
        if (bluetooth.state == BluetoothManager.BluetoothState.HEADSET_AVAILABLE) {
            bluetooth.startScoAudio();
        }
        AudioDevice newAudioDevice = bluetooth.state == BluetoothManager.BluetoothState.SCO_CONNECTED ?
                AudioDevice.BLUETOOTH_HEADSET :
                wiredHeadsetOn
                        ? AudioDevice.WIRED_HEADSET
                        : earpieceAvailable ? AudioDevice.EARPIECE : AudioDevice.SPEAKERPHONE;
        setAudioDevice(newAudioDevice);
        Log.d("RTCAudioManager", "new selected device: " + selectedDevice);
    }

    public final void setAudioDevice(AudioDevice newAudioDevice) {
        Log.d("RTCAudioManager", "setAudioDevice device:" + newAudioDevice);
        // Repeating the current device is a no-op, so the speakerphone is not toggled again.
        if (selectedDevice == newAudioDevice) {
            return;
        }
        // Only SPEAKERPHONE turns the speaker on and every other real device turns it off; NONE
        // changes nothing but is still recorded.
        switch (newAudioDevice) {
            case SPEAKERPHONE:
                setSpeakerphoneOn(true);
                break;
            case EARPIECE:
                setSpeakerphoneOn(false);
                break;
            case WIRED_HEADSET:
                setSpeakerphoneOn(false);
                break;
            case BLUETOOTH_HEADSET:
                setSpeakerphoneOn(false);
                break;
            case NONE:
                Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
                break;
        }
        selectedDevice = newAudioDevice;
    }

    public final void setSpeakerphoneOn(boolean on) {
        // The current setting is checked first, so the system setter is called only on an actual
        // change.
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public static class BluetoothManager
    {
        public final RtcAudioManager audioDeviceManager;
        public BroadcastReceiver receiver;
        public BluetoothAdapter adapter;
        public BluetoothHeadset headset;
        public BluetoothState state = BluetoothState.NONE;
        public final AudioManager audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
        public final BluetoothServiceListener serviceListener = new BluetoothServiceListener();
        /**
         * Bound to the main looper, so the timeout task runs on the main thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable timeoutRunnable = new BluetoothTimeoutTask(this);
        /**
         * Counts SCO starts since the last success or headset connect; startScoAudio refuses once
         * it reaches 2.
         */
        public int scoAttempts = 0;
        public enum BluetoothState {
            HEADSET_UNAVAILABLE,
            HEADSET_AVAILABLE,
            SCO_CONNECTING,
            SCO_DISCONNECTING,
            SCO_CONNECTED,
            NONE
        }
        public BluetoothManager(RtcAudioManager audioDeviceManager) {
            this.audioDeviceManager = audioDeviceManager;
        }

        public class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
            BluetoothServiceListener() {}

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Callbacks for other profiles, or while the state is still NONE, are ignored.
                if (profile != BluetoothProfile.HEADSET || state == BluetoothState.NONE) return;
                Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
                headset = (BluetoothHeadset) proxy;
                // With the proxy stored, updateAudioDevice can read the connected devices and
                // start SCO.
                audioDeviceManager.updateAudioDevice();
                Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: " + state);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile != BluetoothProfile.HEADSET || state == BluetoothState.NONE) return;
                Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
                // SCO is stopped while the state is still SCO_ aware, then the state is forced to
                // HEADSET_UNAVAILABLE, since updateDeviceList returns early once headset is null.
                stopSco();
                headset = null;
                state = BluetoothState.HEADSET_UNAVAILABLE;
                audioDeviceManager.updateAudioDevice();
                Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: " + state);
            }
        }

        void updateDeviceList() {
            if (state == BluetoothState.NONE || headset == null) {
                return;
            }
            Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
            // Any connected headset makes the state HEADSET_AVAILABLE, whatever it was before.
            state = headset.getConnectedDevices().isEmpty()
                    ? BluetoothState.HEADSET_UNAVAILABLE
                    : BluetoothState.HEADSET_AVAILABLE;
            Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: " + state);
        }

        /**
         * Meant to run while the state is NONE. Each early return leaves the state NONE, so the
         * Bluetooth paths stay inert.
         */
        public void start() {
            if (state != BluetoothState.NONE) {
                Log.w("RTCBluetoothManager", "Invalid BT state: " + state);
                return;
            }
            headset = null;
            adapter = BluetoothAdapter.getDefaultAdapter();
            scoAttempts = 0;
            if (adapter == null) {
                Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
                return;
            }
            if (!audioManager.isBluetoothScoAvailableOffCall()) {
                Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
                return;
            }
            if (!adapter.getProfileProxy(App.sActivity.getApplicationContext(),serviceListener, BluetoothProfile.HEADSET)) {
                Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            receiver = new BluetoothReceiver(this);
            App.sActivity.getApplicationContext().registerReceiver(receiver, filter);
            // Leaving NONE here turns on the service listener and updateDeviceList.
            state = BluetoothState.HEADSET_UNAVAILABLE;
        }

        public void startScoAudio() {
            Log.d("RTCBluetoothManager", "startScoAudio state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
            String logMessage;
            // Example: two unconfirmed starts bring scoAttempts to 2, so a third call only logs
            // until a connect event or a success resets the count to 0.
            if (scoAttempts >= 2) {
                logMessage = "TOO MANY ATTEMPS";
            } else if (state != BluetoothState.HEADSET_AVAILABLE) {
                logMessage = "startSco failed: Headset is unavailable";
            } else {
                state = BluetoothState.SCO_CONNECTING;
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                scoAttempts++;

                Log.d("RTCBluetoothManager", "startTimer");
                // After 4000 ms, BluetoothTimeoutTask checks the audio link if the state is still
                // SCO_CONNECTING.
                handler.postDelayed(timeoutRunnable, 4000);
                logMessage = "startScoAudio is DONE, state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn();
            }
            Log.d("RTCBluetoothManager", logMessage);
        }

        public final void stopSco() {
            Log.d("RTCBluetoothManager", "stopScoAudio state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
            String logMessage;
            if (state == BluetoothState.SCO_CONNECTING || state == BluetoothState.SCO_CONNECTED) {
                Log.d("RTCBluetoothManager", "cancelTimer");
                // The pending timeout is cancelled so it cannot act on an attempt that is being
                // stopped.
                handler.removeCallbacks(timeoutRunnable);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                // SCO_DISCONNECTING makes the next updateAudioDevice refresh the device list.
                state = BluetoothState.SCO_DISCONNECTING;
                logMessage = "stopScoAudio is DONE, state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn();
            }
            else {
                logMessage = "startSco ISN'T DONE: Sco is not Connected/Connecting";
            }
            Log.d("RTCBluetoothManager", logMessage);
        }

    }

    public enum AudioDevice {
        SPEAKERPHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET,
        NONE
    }
}
