/*
 * One Wi-Fi scan entry holding the SSID, signal strength and security label.
 */
package de.quavarex.argus.ble

data class WifiNetwork(
    val ssid: String,
    val signal: Int,
    val security: String,
)
