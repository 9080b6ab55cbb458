/*
 * Models the BLE provisioning flow as one sealed state type covering scanning, connecting, service
 * discovery, authentication, payload or Wi-Fi scan results, disconnection and coded errors.
 */
package de.quavarex.argus.ble

import android.bluetooth.BluetoothDevice

sealed interface BleState {
    data object Idle : BleState
    data object Scanning : BleState
    data class DeviceFound(val device: BluetoothDevice, val rssi: Int) : BleState
    data class Connecting(val device: BluetoothDevice) : BleState
    data class Connected(val device: BluetoothDevice) : BleState
    data object ServicesDiscovered : BleState
    /**
     * The optional message defaults to null, so a bare accept or reject carries no text.
     */
    data class AuthResult(val accepted: Boolean, val message: String? = null) : BleState
    data class ResponsePayload(val raw: String) : BleState
    data class WifiScanResult(val networks: List<WifiNetwork>) : BleState
    data object Disconnected : BleState
    data class Error(val code: BleErrorCode, val detail: String? = null) : BleState
}
