/*
 * Stores each edited SSID text in ssidState through setSsid.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState

internal class SsidChangeHandler(
    private val ssidState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setSsid(ssidState, it)
}
