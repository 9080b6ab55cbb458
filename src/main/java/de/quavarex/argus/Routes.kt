package de.quavarex.argus

object Routes {
    const val LOGIN = "login"
    const val BLE = "ble"
    const val HOME = "home"
    const val FORGOT = "forgot"

    // Reset-Pfad traegt den Token als Pfad-Argument.
    const val RESET_PATTERN = "reset/{token}"
    /**
     * Must produce the same shape as RESET_PATTERN so the token fills the {token} argument.
     */
    fun reset(token: String) = "reset/$token"
}
