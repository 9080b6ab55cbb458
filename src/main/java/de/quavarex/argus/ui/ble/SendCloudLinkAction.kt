/*
 * Writes a cloud link command carrying the current user's email to the device, then moves to DONE,
 * with busy set to true around the work.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.quavarex.argus.ble.BleCharacteristics
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleCommands
import de.quavarex.argus.net.models.User

internal class SendCloudLinkAction(
    private val client: BleClient,
    private val busyState: MutableState<Boolean>,
    private val userState: State<User?>,
    private val stepState: MutableState<SetupStep>,
) : () -> Unit {
    override fun invoke() {
        setBusy(busyState, true)
        client.write(
            BleCharacteristics.UUID_CLOUD,
            BleCommands.cloudLink(
                getUser(userState)?.email.orEmpty(),
                "",
                null,
            ),
        )
        setStep(stepState, SetupStep.DONE)
        setBusy(busyState, false)
    }
}
