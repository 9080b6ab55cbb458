/*
 * Stores each edited Wi-Fi password in wifiPasswordState through setWifiPassword, unchanged.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState

internal class WifiPasswordChangeHandler(
    private val wifiPasswordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setWifiPassword(wifiPasswordState, it)
}
