/*
 * Writes the SIM PIN and APN to the SIM characteristic, then moves to the LINK step without
 * waiting for a reply.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState
import de.quavarex.argus.ble.BleCharacteristics
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleCommands

internal class SendSimAction(
    private val client: BleClient,
    private val simPinState: MutableState<String>,
    private val apnState: MutableState<String>,
    private val stepState: MutableState<SetupStep>,
) : () -> Unit {
    override fun invoke() {
        // Blank fields are sent as absent values.
        client.write(
            BleCharacteristics.UUID_SIM,
            BleCommands.simPayload(
                getSimPin(simPinState).takeIf { it.isNotBlank() },
                getApn(apnState).takeIf { it.isNotBlank() },
            ),
        )
        setStep(stepState, SetupStep.LINK)
    }
}
