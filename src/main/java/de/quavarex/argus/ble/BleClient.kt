/*
 * Wraps one Android GATT connection to the provisioning device and turns its callbacks into a
 * stream of BleState values. A caller starts a scan, passes a found device to connect, waits for
 * ServicesDiscovered, and only then queues writes, reads and the notification subscription. Each
 * queued operation starts when the previous one's callback calls next(). Results, notifications
 * and errors all go into one shared flow through tryEmit, which never suspends.
 */
package de.quavarex.argus.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * GATT client of the provisioning service: scans for devices named DEVICE_NAME_PREFIX…, connects
 * to one and writes and reads the characteristics of UUID_SERVICE. GATT runs one operation at a
 * time, so writes, reads and the subscription wait in a queue. Each step and error comes out of
 * [state].
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION") // the pre-API-33 GATT calls and callbacks work on every API level
class BleClient(private val context: Context) {

    companion object {
        /** Bluetooth scan and connect; below Android 12 scanning needs location instead. */
        val PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * No replay: values emitted while nothing collects are lost, and once 64 values wait for a
     * slow collector, tryEmit drops further ones.
     */
    private val states = MutableSharedFlow<BleState>(extraBufferCapacity = 64)
    val state: Flow<BleState> = states

    /**
     * Looked up on each use, so Bluetooth being switched on or off later is seen; null where the
     * system has no Bluetooth service.
     */
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * The one open connection, set by connect and cleared by disconnect; queued operations read it
     * when they run, not when they are queued.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Pending GATT operations, guarded by synchronizing on the queue itself; each one returns true
     * when GATT accepted it, which means its callback will later call next().
     */
    private val queue = ArrayDeque<() -> Boolean>()
    /**
     * True while an accepted operation awaits its callback; written only under the queue lock.
     */
    private var busy = false

    fun hasPermissions(): Boolean =
        PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun startScan() {
        if (!hasPermissions()) return fail(BleErrorCode.PERMISSION_DENIED)
        // A disabled adapter and a missing one both end as BLUETOOTH_OFF, and no Scanning state is
        // emitted.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return fail(BleErrorCode.BLUETOOTH_OFF)
        states.tryEmit(BleState.Scanning)
        scanner.startScan(scanCallback)
    }

    fun stopScan() {
        // The same scanCallback instance must be passed to stop the scan it started; without
        // permissions nothing is stopped.
        if (hasPermissions()) adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun connect(device: BluetoothDevice) {
        // Scanning stops first; with autoConnect false, connectGatt tries one direct connection,
        // and its outcome arrives in onConnectionStateChange.
        stopScan()
        states.tryEmit(BleState.Connecting(device))
        gatt = device.connectGatt(context, false, gattCallback)
    }

    /**
     * Sets the characteristic's value, then asks GATT to write it; a false return emits
     * WRITE_FAILED and the queue moves on at once.
     */
    fun write(uuid: UUID, bytes: ByteArray) = enqueue(uuid, BleErrorCode.WRITE_FAILED) { g, c ->
        c.value = bytes
        g.writeCharacteristic(c)
    }

    /**
     * The value comes back in onCharacteristicRead: the Wi-Fi scan characteristic is parsed into
     * networks, and any other characteristic is decoded as text.
     */
    fun read(uuid: UUID) = enqueue(uuid, BleErrorCode.READ_FAILED) { g, c -> g.readCharacteristic(c) }

    /** Turns on the device's notifications on UUID_RESPONSE; they arrive as ResponsePayload. */
    fun subscribeResponses() = enqueue(BleCharacteristics.UUID_RESPONSE, BleErrorCode.WRITE_FAILED) { g, c ->
        val cccd = c.getDescriptor(BleCharacteristics.UUID_CCCD)
        // Notifications need both the local switch and the CCCD descriptor write on the device.
        // Without the descriptor, the op returns false and WRITE_FAILED is emitted; otherwise
        // onDescriptorWrite ends the op.
        g.setCharacteristicNotification(c, true)
        cccd?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        cccd != null && g.writeDescriptor(cccd)
    }

    fun disconnect() {
        stopScan()
        // Clears every queued operation and resets busy, so the first enqueue on a later
        // connection starts at once instead of waiting for a callback from the closed one.
        synchronized(queue) {
            queue.clear()
            busy = false
        }
        // gatt becomes null, so an operation queued afterwards finds no connection and reports
        // CHARACTERISTIC_MISSING.
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        states.tryEmit(BleState.Disconnected)
    }

    private fun fail(code: BleErrorCode, detail: String? = null) {
        states.tryEmit(BleState.Error(code, detail))
    }

    /** Queues op on the characteristic uuid; op answers whether GATT took the operation. */
    private fun enqueue(
        uuid: UUID,
        failure: BleErrorCode,
        op: (BluetoothGatt, BluetoothGattCharacteristic) -> Boolean,
    ) = synchronized(queue) {
        // The connection and characteristic are resolved when the op runs; for example, an op that
        // runs before service discovery finds no service and emits CHARACTERISTIC_MISSING with the
        // UUID as detail.
        queue.addLast {
            val g = gatt
            val c = g?.getService(BleCharacteristics.UUID_SERVICE)?.getCharacteristic(uuid)
            when {
                g == null || c == null -> false.also { fail(BleErrorCode.CHARACTERISTIC_MISSING, "$uuid") }
                else -> op(g, c).also { if (!it) fail(failure, "$uuid") }
            }
        }
        // Starts the queue only when it is idle; otherwise the op waits until the running op's
        // callback calls next().
        if (!busy) next()
    }

    /**
     * Starts the next queued operation once the last one has answered. GATT may answer within the
     * call that starts an operation, and that answer runs next() again before op() returns.
     */
    private fun next() = synchronized(queue) {
        // When a callback calls this, the running op is done, so busy is cleared first. The loop
        // then starts ops until one is accepted. For example, with three queued ops where GATT
        // refuses the first: it fails, the second starts, and the third waits for the second's
        // callback.
        busy = false
        while (!busy) {
            // An empty queue ends the call with busy false, so the next enqueue starts
            // immediately.
            val op = queue.removeFirstOrNull() ?: return@synchronized
            busy = true
            if (!op()) busy = false
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Only devices whose name starts with the prefix are reported, and a null name never
            // matches; the same device can be reported again on later advertisements.
            if (result.device.name?.startsWith(BleCharacteristics.DEVICE_NAME_PREFIX) == true) {
                states.tryEmit(BleState.DeviceFound(result.device, result.rssi))
            }
        }

        override fun onScanFailed(errorCode: Int) = fail(BleErrorCode.SCAN_FAILED, "error $errorCode")
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Service discovery starts right after connecting, because every queued operation
            // looks up UUID_SERVICE.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                states.tryEmit(BleState.Connected(g.device))
                if (!g.discoverServices()) fail(BleErrorCode.SERVICE_DISCOVERY_FAILED)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect with a non-success status, including a connect that never
                // succeeded, emits CONNECT_FAILED before Disconnected.
                if (status != BluetoothGatt.GATT_SUCCESS) fail(BleErrorCode.CONNECT_FAILED, "status $status")
                states.tryEmit(BleState.Disconnected)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) states.tryEmit(BleState.ServicesDiscovered)
            else fail(BleErrorCode.SERVICE_DISCOVERY_FAILED, "status $status")
        }

        // Success or failure, each operation callback calls next(); without it the queue would
        // stay busy and no later operation would start.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) fail(BleErrorCode.WRITE_FAILED, "${c.uuid} status $status")
            next()
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A null value is treated as empty bytes, so a read with no data decodes to an empty
            // string. The failure branch still reaches next().
            val value = c.value ?: ByteArray(0)
            when {
                status != BluetoothGatt.GATT_SUCCESS -> fail(BleErrorCode.READ_FAILED, "${c.uuid} status $status")
                c.uuid == BleCharacteristics.UUID_WIFISCAN ->
                    states.tryEmit(BleState.WifiScanResult(BleCommands.parseWifiScan(value)))
                else -> states.tryEmit(BleState.ResponsePayload(value.decodeToString()))
            }
            next()
        }

        // Notifications are not queued operations, so they do not call next(); their text comes
        // out as ResponsePayload, like a plain read.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            states.tryEmit(BleState.ResponsePayload((c.value ?: ByteArray(0)).decodeToString()))
        }

        // This answer ends the op queued by subscribeResponses.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) fail(BleErrorCode.WRITE_FAILED, "${d.uuid} status $status")
            next()
        }
    }
}
