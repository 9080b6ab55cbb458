/*
 * Drives the device setup screen under Robolectric while the test plays the Argus device through
 * shadow Bluetooth objects. pickDevice grants the BLE permissions, enables the adapter and queues
 * one scan result for a named device. It then signs in and taps through Home to the scan list,
 * returning the single GATT client the app opened. The provisioning test builds the GATT service
 * the app talks to, reports the connection, and checks each step through the last bytes the app
 * wrote. The error test instead reports a failed connection and expects the message on screen.
 */
package de.quavarex.argus

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.quavarex.argus.ble.BleCharacteristics
import de.quavarex.argus.ble.BleClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device setup from Home's pairing button; the test plays the Argus device's side. */
@RunWith(RobolectricTestRunner::class)
class BleSetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ui = Ui(compose)
    /**
     * The adapter and device come from Robolectric's Bluetooth shadows, so no radio is involved.
     */
    private val adapter = ui.app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val device = adapter.getRemoteDevice("00:11:22:33:44:55")

    /** Opens the setup as the signed-in user, scans and picks the device; returns its GATT. */
    private fun pickDevice(): BluetoothGatt {
        // Permissions, adapter state, device name and scan result are all set before the screen
        // opens, so the app's first scan already sees them.
        shadowOf(ui.app).grantPermissions(*BleClient.PERMISSIONS)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("Argus-4711")
        // This ScanResult constructor is deprecated; it takes the device, no scan record, an RSSI
        // of -50 and a timestamp of 0.
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
        ui.signIn()
        ActivityScenario.launch(MainActivity::class.java)
        ui.click("🔗")
        ui.click(R.string.ble_scan_start)
        ui.click("Argus-4711")
        // single() fails the test unless the app opened exactly one GATT connection to the device.
        return shadowOf(device).bluetoothGatts.single()
    }

    @Test
    fun provisionsDeviceStepByStep() {
        val gatt = pickDevice()
        val service = BluetoothGattService(BleCharacteristics.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Every characteristic gets read, write and notify, so whichever way a step uses it, the
        // shadow accepts it.
        val properties = PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY
        with(BleCharacteristics) { listOf(UUID_AUTH, UUID_WIFI, UUID_SIM, UUID_RESPONSE, UUID_CLOUD) }.forEach {
            service.addCharacteristic(BluetoothGattCharacteristic(it, properties, PERMISSION_READ or PERMISSION_WRITE))
        }
        // Only the response characteristic gets the CCCD, the descriptor the app writes to turn on
        // notifications, as the assert after connecting checks.
        service.getCharacteristic(BleCharacteristics.UUID_RESPONSE)
            .addDescriptor(BluetoothGattDescriptor(BleCharacteristics.UUID_CCCD, PERMISSION_READ or PERMISSION_WRITE))
        // The device answers each read of the WLAN scan with the networks it sees.
        service.addCharacteristic(object : BluetoothGattCharacteristic(
            BleCharacteristics.UUID_WIFISCAN, properties, PERMISSION_READ or PERMISSION_WRITE,
        ) {
            // Every read returns this JSON, which the app lists as "Heimnetz (-48 dBm, WPA2)".
            override fun getValue() = """{"networks":[{"ssid":"Heimnetz","signal":-48,"security":"WPA2"}]}""".toByteArray()
        })
        // The service is added before the connection is reported, so discovery after connecting
        // can find it.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(device.address)
        // Each call decodes only the most recent write, so every check must come before the next
        // step writes again.
        val written = { shadowOf(gatt).latestWrittenBytes.decodeToString() }

        ui.await(R.string.ble_step_connect)
        // Waiting for idle lets the app finish subscribing, so the last write checked is the
        // notification-enable value.
        compose.waitForIdle()
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        ui.type(R.string.ble_connect_pin_label, "123456")
        ui.click(R.string.ble_connect_button)
        assertEquals("123456", written())
        ui.click(R.string.ble_wifi_scan)
        ui.click("Heimnetz (-48 dBm, WPA2)")
        ui.type(R.string.ble_wifi_password_label, "wlan-geheim")
        ui.click(R.string.ble_wifi_save)
        assertEquals("""{"ssid":"Heimnetz","password":"wlan-geheim"}""", written())
        // Skipping the SIM step writes nothing, so the next written value is the link payload
        // carrying the email saved by ui.signIn.
        ui.click(R.string.ble_sim_skip)
        ui.click(R.string.ble_link_button)
        assertEquals("""{"user_email":"anna@example.com","device_secret":""}""", written())
        ui.await(R.string.ble_link_success)

        // Closing must return to Home and close the GATT connection.
        compose.onAllNodes(hasClickAction()).onFirst().performClick() // the top bar's close button
        ui.await("🔗")
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun bleErrorShowsOnScreen() {
        pickDevice()
        // Reports a disconnect with status 133, which the app must show as a CONNECT_FAILED error.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        ui.await("BLE-Fehler: CONNECT_FAILED status 133")
    }
}
