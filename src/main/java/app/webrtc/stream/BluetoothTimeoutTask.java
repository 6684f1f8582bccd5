/*
 * Runs 4 seconds after startScoAudio posts it and settles an SCO connection that no broadcast
 * confirmed. If the first connected headset reports audio connected, the state becomes
 * SCO_CONNECTED; otherwise SCO is stopped. Either way, the audio device is reselected.
 */
package app.webrtc.stream;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.List;

public final class BluetoothTimeoutTask implements Runnable {

    public final RtcAudioManager.BluetoothManager bluetoothManager;

    public BluetoothTimeoutTask(RtcAudioManager.BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    @Override
    public final void run() {
        Log.d("RTCBluetoothManager", "bluetoothTimeout state: " + bluetoothManager.state);
        // Any other state means the receiver already resolved the attempt or stopSco ended it, so
        // there is nothing to decide.
        if (bluetoothManager.state != RtcAudioManager.BluetoothManager.BluetoothState.SCO_CONNECTING) {
            return;
        }
        boolean scoConnected = false;
        List<BluetoothDevice> currentDevices = bluetoothManager.headset.getConnectedDevices();
        if (!currentDevices.isEmpty()) {
            BluetoothDevice device = currentDevices.get(0);
            if (bluetoothManager.headset.isAudioConnected(device)) {
                scoConnected = true;
                Log.d("RTCBluetoothManager", "SCO is CONNECTED with " + device.getName());
            } else {
                Log.d("RTCBluetoothManager", "SCO is NOT CONNECTED with " + device.getName());
            }
        }
        if (scoConnected) {
            bluetoothManager.state = RtcAudioManager.BluetoothManager.BluetoothState.SCO_CONNECTED;
            // Resetting the count lets later startScoAudio calls get past the two-attempt limit.
            bluetoothManager.scoAttempts = 0;
        } else {
            bluetoothManager.stopSco();
        }
        bluetoothManager.audioDeviceManager.updateAudioDevice();
        Log.d("RTCBluetoothManager", "bluetoothTimeout DONE state: " + bluetoothManager.state);
    }
}
