/*
 * Forwards each edited APN text to setApn, which stores it in apnState.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState

internal class ApnChangeHandler(
    private val apnState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setApn(apnState, it)
}
