/*
 * Walks the device setup through the SetupStep values with one BleClient remembered for the life
 * of the screen. A single LaunchedEffect collects the client's state flow. The screen itself
 * tracks scanning and the list of found devices, then passes every state on to a BleStateCollector
 * built with the networks list, step and error. Each step's buttons and fields get action and
 * handler objects built from the same MutableState holders, so the screen and those objects read
 * and write one shared state.
 */
package de.quavarex.argus.ui.ble

import android.bluetooth.BluetoothDevice
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.quavarex.argus.ArgusApp
import de.quavarex.argus.R
import de.quavarex.argus.ble.BleClient
import de.quavarex.argus.ble.BleState
import de.quavarex.argus.ble.WifiNetwork
import de.quavarex.argus.ui.Field

/**
 * Device setup over BLE, one step at a time: find the device, send its PIN, WLAN, SIM, link it to
 * the signed-in account. The close button disconnects and calls onFinished.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BleSetupScreen(onFinished: () -> Unit) {
    val app = LocalContext.current.applicationContext as ArgusApp
    // Remembered, so recomposition keeps the same client and its open connection; it is built on
    // the application context, not the activity.
    val client = remember { BleClient(app) }
    // These holders are plain MutableState objects, not delegated vars, because they are handed as
    // objects to the handlers and actions below.
    val step = remember { mutableStateOf(SetupStep.SCAN) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val ssid = remember { mutableStateOf("") }
    val wifiPassword = remember { mutableStateOf("") }
    val simPin = remember { mutableStateOf("") }
    val apn = remember { mutableStateOf("") }
    val selectedDevice = remember { mutableStateOf<BluetoothDevice?>(null) }
    val discovered = remember { mutableStateListOf<BluetoothDevice>() }
    val networks = remember { mutableStateListOf<WifiNetwork>() }
    // Starts as null until the stored user is read; the link step receives the State itself, not a
    // snapshot of its value.
    val user = app.authStorage.user.collectAsState(initial = null)
    // Computed on first composition and checked again after the permission dialog answers.
    var permitted by remember { mutableStateOf(client.hasPermissions()) }
    // Set when the client emits Scanning and cleared by the stop button on this screen.
    var scanning by remember { mutableStateOf(false) }

    // Runs ClearDiscoveredAction on the device list and the error before each scan starts.
    val scan = {
        ClearDiscoveredAction(discovered, error)()
        client.startScan()
    }
    // The result map is ignored and permission is read back from the system, so a partial grant
    // still counts as missing.
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permitted = client.hasPermissions()
        // Still without them, startScan reports PERMISSION_DENIED.
        scan()
    }

    // Keyed on the client, which never changes, so one collector runs for the life of the screen
    // and stops when the screen leaves composition.
    LaunchedEffect(client) {
        val collector = BleStateCollector(client, networks, step, error)
        client.state.collect { state ->
            // BleStateCollector leaves the scan to the screen.
            if (state is BleState.Scanning) scanning = true
            // Found devices are deduplicated by address because the scan reports the same device
            // repeatedly; the device object from the first report is kept.
            if (state is BleState.DeviceFound && discovered.none { it.address == state.device.address }) {
                discovered += state.device
            }
            // Every state, including Scanning and DeviceFound, is passed on after the screen's own
            // handling.
            collector.emit(state)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ble_title)) },
                navigationIcon = finishButtonContent(client, onFinished),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error text is shown above whichever step is current, not only the step that
            // caused it.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when (step.value) {
                SetupStep.SCAN -> {
                    Title(R.string.ble_step_scan)
                    if (permitted) Text(stringResource(R.string.ble_scan_hint)) else {
                        Text(stringResource(R.string.perm_bt_title), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.perm_bt_hint))
                    }
                    Button(onClick = {
                        when {
                            // One button with three roles, chosen in this order: request
                            // permissions while they are missing, stop a running scan, otherwise
                            // start one. The label below follows the same order.
                            !permitted -> permissionRequest.launch(BleClient.PERMISSIONS)
                            scanning -> client.stopScan().also { scanning = false }
                            else -> scan()
                        }
                    }) {
                        Text(stringResource(when {
                            !permitted -> R.string.perm_bt_grant
                            scanning -> R.string.ble_scan_stop
                            else -> R.string.ble_scan_start
                        }))
                    }
                    if (scanning) Text(stringResource(R.string.ble_scanning))
                    if (discovered.isEmpty()) Text(stringResource(R.string.ble_no_device))
                    val onDeviceSelected = DeviceSelectedHandler(client, selectedDevice, step)
                    // Devices without a name are listed by address.
                    discovered.forEach { device ->
                        TextButton(onClick = { onDeviceSelected(device) }) { Text(device.name ?: device.address) }
                    }
                }
                SetupStep.CONNECT -> {
                    Title(R.string.ble_step_connect)
                    selectedDevice.value?.let { Text(it.name ?: it.address) }
                    Field(R.string.ble_connect_pin_label, pin.value, onChange = PinChangeHandler(pin, error))
                    Text(stringResource(R.string.ble_connect_pin_hint))
                    // busy is shared with the link step's action, and while it is true both
                    // buttons are disabled; the Wi-Fi and SIM buttons are not gated by it.
                    Button(onClick = SendAuthAction(client, busy, pin, step), enabled = !busy.value) {
                        Text(stringResource(R.string.ble_connect_button))
                    }
                }
                SetupStep.WIFI -> {
                    Title(R.string.ble_step_wifi)
                    // One handler instance serves both typing and tapping a scanned network, so a
                    // tap puts that network's SSID into the field.
                    val onSsidChange = SsidChangeHandler(ssid)
                    Field(R.string.ble_wifi_ssid_label, ssid.value, onChange = onSsidChange)
                    Field(R.string.ble_wifi_password_label, wifiPassword.value, true, WifiPasswordChangeHandler(wifiPassword))
                    OutlinedButton(onClick = WifiScanAction(client)) { Text(stringResource(R.string.ble_wifi_scan)) }
                    networks.forEach { network ->
                        TextButton(onClick = { onSsidChange(network.ssid) }) {
                            // Each row shows the SSID, the signal in dBm and the security type.
                            Text("${network.ssid} (${network.signal} dBm, ${network.security})")
                        }
                    }
                    Button(onClick = SendWifiAction(client, ssid, wifiPassword, step)) { Text(stringResource(R.string.ble_wifi_save)) }
                    // Skip moves on without sending Wi-Fi settings; GoToSimAction is given only
                    // the step.
                    TextButton(onClick = GoToSimAction(step)) { Text(stringResource(R.string.ble_wifi_skip)) }
                }
                SetupStep.SIM -> {
                    Title(R.string.ble_step_sim)
                    Field(R.string.ble_sim_pin_label, simPin.value, true, SimPinChangeHandler(simPin))
                    Field(R.string.ble_sim_apn_label, apn.value, onChange = ApnChangeHandler(apn))
                    Button(onClick = SendSimAction(client, simPin, apn, step)) { Text(stringResource(R.string.ble_sim_save)) }
                    // As with Wi-Fi, skipping sends nothing and moves on to linking.
                    TextButton(onClick = GoToLinkAction(step)) { Text(stringResource(R.string.ble_sim_skip)) }
                }
                SetupStep.LINK -> {
                    Title(R.string.ble_step_link)
                    Text(stringResource(R.string.ble_link_hint))
                    Button(onClick = SendCloudLinkAction(client, busy, user, step), enabled = !busy.value) {
                        Text(stringResource(R.string.ble_link_button))
                    }
                }
                // DONE has no buttons; the screen is left through the top bar's close button.
                SetupStep.DONE -> Title(R.string.ble_link_success)
            }
        }
    }
}

@Composable
private fun Title(text: Int) = Text(stringResource(text), style = MaterialTheme.typography.titleMedium)
