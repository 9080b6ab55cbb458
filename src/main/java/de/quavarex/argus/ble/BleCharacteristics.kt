/*
 * Defines the fixed identifiers a BLE client needs to locate the provisioning service, its
 * characteristics and the notification descriptor, plus the prefix of the advertised device name.
 * Every UUID is a short hex value joined to one shared suffix, so only the first eight digits
 * differ between them.
 */
package de.quavarex.argus.ble

import java.util.UUID

/** UUIDs des BLE-Provisioning-Service und seiner Characteristics. */
object BleCharacteristics {
    /**
     * Prepending eight hex digits, for example 0000ff01, gives the full 36-character UUID string
     * that UUID.fromString parses.
     */
    private const val BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb"

    val UUID_SERVICE: UUID     = UUID.fromString("0000ff01" + BASE_SUFFIX)
    val UUID_AUTH: UUID        = UUID.fromString("0000ff02" + BASE_SUFFIX)
    val UUID_WIFI: UUID        = UUID.fromString("0000ff03" + BASE_SUFFIX)
    val UUID_SIM: UUID         = UUID.fromString("0000ff04" + BASE_SUFFIX)
    val UUID_BLE_PIN: UUID     = UUID.fromString("0000ff05" + BASE_SUFFIX)
    val UUID_STATUS: UUID      = UUID.fromString("0000ff06" + BASE_SUFFIX)
    val UUID_RESPONSE: UUID    = UUID.fromString("0000ff07" + BASE_SUFFIX)
    val UUID_WIFISCAN: UUID    = UUID.fromString("0000ff08" + BASE_SUFFIX)
    val UUID_SMS: UUID         = UUID.fromString("0000ff09" + BASE_SUFFIX)
    val UUID_SENSORS: UUID     = UUID.fromString("0000ff0a" + BASE_SUFFIX)
    val UUID_PERMIT_JOIN: UUID = UUID.fromString("0000ff0b" + BASE_SUFFIX)
    val UUID_CLOUD: UUID       = UUID.fromString("0000ff0c" + BASE_SUFFIX)

    /** Standard-CCCD-Descriptor zum Aktivieren von Notifications. */
    val UUID_CCCD: UUID = UUID.fromString("00002902" + BASE_SUFFIX)

    // Prefix des advertised Geraetenamens.
    const val DEVICE_NAME_PREFIX = "Argus-"
}
