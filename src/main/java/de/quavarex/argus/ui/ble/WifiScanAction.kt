/*
 * Asks the device to scan for Wi-Fi networks, then requests a read of the same characteristic.
 */
package de.quavarex.argus.ui.ble

import de.quavarex.argus.ble.BleCharacteristics
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleCommands

internal class WifiScanAction(
    private val client: BleClient,
) : () -> Unit {
    override fun invoke() {
        client.write(BleCharacteristics.UUID_WIFISCAN, BleCommands.wifiScanTrigger())
        client.read(BleCharacteristics.UUID_WIFISCAN)
    }
}
