/*
 * Handles a picked device by remembering it as the selection, asking the client to connect, and
 * moving to the CONNECT step.
 */
package de.quavarex.argus.ui.ble

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableState
import de.quavarex.argus.ble.BleClient

internal class DeviceSelectedHandler(
    private val client: BleClient,
    private val selectedDeviceState: MutableState<BluetoothDevice?>,
    private val stepState: MutableState<SetupStep>,
) : (BluetoothDevice) -> Unit {
    override fun invoke(device: BluetoothDevice) {
        setSelectedDevice(selectedDeviceState, device)
        client.connect(device)
        // The step changes as soon as connect is called, before any connection is confirmed.
        setStep(stepState, SetupStep.CONNECT)
    }
}
