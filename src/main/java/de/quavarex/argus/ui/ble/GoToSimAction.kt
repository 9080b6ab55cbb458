/*
 * Sets the setup step to SIM; nothing is sent to the device.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState

internal class GoToSimAction(
    private val stepState: MutableState<SetupStep>,
) : () -> Unit {
    override fun invoke() = setStep(stepState, SetupStep.SIM)
}
