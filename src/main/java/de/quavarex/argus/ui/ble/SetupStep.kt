/*
 * Lists the setup steps and gives small accessors for the screen's Compose state holders. Each
 * setter and getter only writes or reads the value of the holder it is given, so any code handed
 * the same holder sees the change at once. Nothing here enforces the order of SetupStep.
 */
package de.quavarex.argus.ui.ble

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.quavarex.argus.net.models.User

/** The steps of the device setup, in the order the screen shows them. */
enum class SetupStep { SCAN, CONNECT, WIFI, SIM, LINK, DONE }

/**
 * Any step can be set, backwards as well as forwards; no check compares it with the current one.
 */
internal fun setStep(state: MutableState<SetupStep>, step: SetupStep) { state.value = step }
internal fun setError(state: MutableState<String?>, error: String?) { state.value = error }
internal fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
internal fun setSelectedDevice(state: MutableState<BluetoothDevice?>, device: BluetoothDevice) { state.value = device }
internal fun setPin(state: MutableState<String>, pin: String) { state.value = pin }
internal fun getPin(state: MutableState<String>): String = state.value
internal fun setSimPin(state: MutableState<String>, simPin: String) { state.value = simPin }
internal fun getSimPin(state: MutableState<String>): String = state.value
internal fun setApn(state: MutableState<String>, apn: String) { state.value = apn }
internal fun getApn(state: MutableState<String>): String = state.value
internal fun setSsid(state: MutableState<String>, ssid: String) { state.value = ssid }
internal fun getSsid(state: MutableState<String>): String = state.value
internal fun setWifiPassword(state: MutableState<String>, password: String) { state.value = password }
internal fun getWifiPassword(state: MutableState<String>): String = state.value
/**
 * Returns null until the stored user has been read, or when no one is signed in.
 */
internal fun getUser(state: State<User?>): User? = state.value
