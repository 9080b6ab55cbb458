/*
 * Enumerates BLE failure kinds, carried by BleState.Error together with an optional free-text
 * detail.
 */
package de.quavarex.argus.ble

/**
 * Klare, strukturierte BLE-Fehlercodes.
 */
enum class BleErrorCode {
    PERMISSION_DENIED,
    BLUETOOTH_OFF,
    SCAN_FAILED,
    CONNECT_FAILED,
    SERVICE_DISCOVERY_FAILED,
    CHARACTERISTIC_MISSING,
    WRITE_FAILED,
    READ_FAILED,
    AUTH_REJECTED,
    UNKNOWN,
}
