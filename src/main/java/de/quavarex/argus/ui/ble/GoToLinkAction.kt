/*
 * Moves the setup flow to the LINK step without writing to the device.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState

internal class GoToLinkAction(
    private val stepState: MutableState<SetupStep>,
) : () -> Unit {
    override fun invoke() = setStep(stepState, SetupStep.LINK)
}
