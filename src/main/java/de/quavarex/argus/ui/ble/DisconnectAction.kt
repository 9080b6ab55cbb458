/*
 * Disconnects the client first and only then calls onFinished.
 */
package de.quavarex.argus.ui.ble

import de.quavarex.argus.ble.BleClient

internal class DisconnectAction(
    private val client: BleClient,
    private val onFinished: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        client.disconnect()
        onFinished()
    }
}
