/*
 * Turns Bluetooth headset broadcasts into changes to a shared BluetoothManager's state and SCO
 * attempt count, then asks the owning RtcAudioManager to reselect its audio device. Audio-state
 * broadcasts move SCO_CONNECTING to SCO_CONNECTED or report a disconnect. Connection-state
 * broadcasts reset the attempt count on connect and stop SCO on disconnect. BluetoothManager.start
 * registers it for exactly these two actions.
 */
package app.webrtc.stream;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver {

    public final RtcAudioManager.BluetoothManager manager;

    public BluetoothReceiver(RtcAudioManager.BluetoothManager bluetoothManager) {
        super();
        this.manager = bluetoothManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        String logMsg;

        switch (action) {
            case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED: {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                switch (state) {
                    case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                        // A CONNECTED report counts only while an SCO start is pending; in any
                        // other state the broadcast is ignored.
                        if (manager.state != RtcAudioManager.BluetoothManager.BluetoothState.SCO_CONNECTING) {
                            return;
                        }

                        Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                        // Resetting the attempt count lets startScoAudio try again later, and
                        // SCO_CONNECTED makes updateAudioDevice pick BLUETOOTH_HEADSET.
                        manager.scoAttempts = 0;
                        manager.state = RtcAudioManager.BluetoothManager.BluetoothState.SCO_CONNECTED;
                        manager.audioDeviceManager.updateAudioDevice();
                        return;
                    // CONNECTING is only logged; the state stays SCO_CONNECTING until the
                    // connected report or the timeout task settles it.
                    case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                        logMsg = "bluetooth audio is CONNECTING NOW";
                        break;
                    case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                        Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
                        // No state changes here; updateAudioDevice refreshes the headset list
                        // itself when the state is SCO_DISCONNECTING or a HEADSET_ state.
                        manager.audioDeviceManager.updateAudioDevice();
                        return;
                    default:
                        return;
                }
                break;
            }

            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    manager.scoAttempts = 0;
                    manager.audioDeviceManager.updateAudioDevice();
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // stopSco moves SCO_CONNECTING or SCO_CONNECTED to SCO_DISCONNECTING, so the
                    // following update refreshes the device list.
                    manager.stopSco();
                    manager.audioDeviceManager.updateAudioDevice();
                }
                logMsg = "ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState;
                break;
            }

            default:
                return;
        }

        Log.d("RTCBluetoothManager", logMsg);
    }
}
