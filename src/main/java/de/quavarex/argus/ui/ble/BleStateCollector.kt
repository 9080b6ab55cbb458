/*
 * Reacts to each emitted BleState by moving the setup step, subscribing to device responses,
 * refreshing the shown Wi-Fi list or recording an error text. It writes only to the state holders
 * it was given.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleState
import de.quavarex.argus.ble.WifiNetwork
import kotlinx.coroutines.flow.FlowCollector

internal class BleStateCollector(
    private val client: BleClient,
    private val wifiNetworks: SnapshotStateList<WifiNetwork>,
    private val stepState: MutableState<SetupStep>,
    private val errorState: MutableState<String?>,
) : FlowCollector<BleState> {
    override suspend fun emit(state: BleState) {
        // Response payloads and every other state are ignored here.
        when (state) {
            is BleState.Connected -> setStep(stepState, SetupStep.CONNECT)
            is BleState.ServicesDiscovered -> client.subscribeResponses()
            is BleState.WifiScanResult -> {
                // Clearing before adding replaces the list instead of appending, so each scan
                // result shows only its own networks.
                wifiNetworks.clear()
                wifiNetworks.addAll(state.networks)
            }
            is BleState.Error ->
                setError(errorState, "BLE-Fehler: ${state.code} ${state.detail.orEmpty()}")
            is BleState.ResponsePayload -> Unit
            else -> Unit
        }
    }
}
