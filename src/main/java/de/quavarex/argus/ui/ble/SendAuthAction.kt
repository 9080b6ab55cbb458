/*
 * Sends the stored PIN as an auth payload over BLE and advances to the WIFI step, with busy set to
 * true around the write.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState
import de.quavarex.argus.ble.BleCharacteristics
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleCommands

internal class SendAuthAction(
    private val client: BleClient,
    private val busyState: MutableState<Boolean>,
    private val pinState: MutableState<String>,
    private val stepState: MutableState<SetupStep>,
) : () -> Unit {
    override fun invoke() {
        setBusy(busyState, true)
        client.write(BleCharacteristics.UUID_AUTH, BleCommands.authPayload(getPin(pinState)))
        // The step advances as soon as write returns; no auth response is awaited here.
        setStep(stepState, SetupStep.WIFI)
        setBusy(busyState, false)
    }
}
