/*
 * Resets the device search by clearing the shown error and then emptying the list of discovered
 * devices.
 */
package de.quavarex.argus.ui.ble

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ClearDiscoveredAction(
    private val discovered: SnapshotStateList<BluetoothDevice>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setError(errorState, null)
        discovered.clear()
    }
}
