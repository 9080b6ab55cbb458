/*
 * Writes the entered SSID and password to the Wi-Fi characteristic and then moves to the SIM step.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState
import de.quavarex.argus.ble.BleCharacteristics
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleCommands

internal class SendWifiAction(
    private val client: BleClient,
    private val ssidState: MutableState<String>,
    private val wifiPasswordState: MutableState<String>,
    private val stepState: MutableState<SetupStep>,
) : () -> Unit {
    override fun invoke() {
        client.write(
            BleCharacteristics.UUID_WIFI,
            BleCommands.wifiPayload(getSsid(ssidState), getWifiPassword(wifiPasswordState)),
        )
        setStep(stepState, SetupStep.SIM)
    }
}
