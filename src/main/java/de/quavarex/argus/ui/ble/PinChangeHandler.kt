/*
 * Stores each edited PIN and clears any shown error, so an old error disappears once the user
 * types.
 */
package de.quavarex.argus.ui.ble

import androidx.compose.runtime.MutableState

internal class PinChangeHandler(
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPin(pinState, it)
        setError(errorState, null)
    }
}
