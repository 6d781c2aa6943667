/*
 * Wraps Android's BLE stack for one activity and turns scan, GATT and adapter events into calls on
 * a single BleEventSink. Scan results create one session per device address and report only the
 * advertised fields that changed since the last result. Connecting a session opens GATT; services
 * are then discovered, notification descriptors are written one at a time, and onConnected reports
 * the service UUIDs. Reads, writes and notifications travel as lists of unsigned byte values. The
 * session map, keyed by address, is shared by scanning, connecting and read/write calls, and
 * events reach the sink only after setListener.
 */
package app.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import app.ble.BleEventSink
import java.util.UUID

class BluetoothConnectionManager(private val activity: Activity) {
    /**
     * Per-address state: the open GATT handle and the last advertised values, kept so each scan
     * result is compared with the previous one.
     */
    private inner class DeviceSession(val device: BluetoothDevice) {
        var gatt: BluetoothGatt? = null
        var manufacturerId: Int = 0
        var serviceDataUuid: ParcelUuid? = null
        var serviceData: ByteArray? = null
        var scanRecordBytes: ByteArray? = null
        var serviceUuids: List<String>? = null
        var name: String = ""
        var manufacturerString: String? = ""

        /**
         * Opens a GATT link over LE without auto-connect; each call creates a new callback
         * handler, and with it a new descriptor queue, and replaces the stored handle.
         */
        fun connect() {
            gatt = device.connectGatt(activity, false, GattCallbackHandler(), BluetoothDevice.TRANSPORT_LE)
        }
    }

    private inner class ScanResultHandler : ScanCallback() {
        /**
         * Compares each advertised field with the session's stored copy and calls the listener
         * only for fields that differ; results with no device address are dropped before any
         * session is made.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val deviceId: String? = result.device?.address
            var session: DeviceSession? = deviceId?.let { devices[deviceId] }

            if (deviceId == null) return
            // The first result for an address creates its session, so onDeviceDiscovered fires
            // once per address until startScan prunes the map.
            if (result.device != null && session == null) {
                devices[deviceId] = DeviceSession(result.device)
                session = devices[deviceId]
                listener?.onDeviceDiscovered(deviceId)
            }

            if (session == null) return

            val newName = result.device?.name
            // A null name never clears the stored one; only a different non-null name is reported.
            if (newName != null && session.name != newName) {
                session.name = newName
                listener?.onNameChanged(deviceId, newName)
            }

            val newScanRecordBytes = result.scanRecord!!.bytes
            // Arrays.equals compares contents and treats two nulls as equal, so a repeated
            // advertisement with identical bytes fires nothing, and a change to null is stored but
            // not reported.
            if (!java.util.Arrays.equals(session.scanRecordBytes, newScanRecordBytes)) {
                session.scanRecordBytes = newScanRecordBytes
                if (newScanRecordBytes != null) listener?.onAdvertisedDataChanged(deviceId, newScanRecordBytes)
            }

            // Service data is tracked only after setServiceDataUuid has named the UUID to read.
            session.serviceDataUuid?.let {
                val newServiceData = result.scanRecord!!.getServiceData(it)
                if (!java.util.Arrays.equals(session.serviceData, newServiceData)) {
                    session.serviceData = newServiceData
                    if (newServiceData != null) listener?.onServiceDataChanged(deviceId, newServiceData)
                }
            }

            // The ID stays 0 until setManufacturerId is called, and the payload is read as text in
            // UTF-8. The stored string starts as "", so a first result without data
            // stores null silently.
            val newManufacturerData = result.scanRecord!!
                    .getManufacturerSpecificData(session.manufacturerId)
            val newManufacturerString = newManufacturerData?.let { String(it, Charsets.UTF_8) }
            // Compared as decoded text, so two payloads that decode to the same string count as
            // unchanged.
            if (session.manufacturerString != newManufacturerString) {
                session.manufacturerString = newManufacturerString
                if (newManufacturerString != null) listener?.onManufacturerDataChanged(deviceId, newManufacturerString)
            }

            val newServiceUuids = result.scanRecord!!.serviceUuids.orEmpty().map { it.toString() }
            // List equality is element-wise, so the listener fires only when the UUIDs or their
            // order change. An advertisement without service UUIDs gives an empty list.
            if (session.serviceUuids != newServiceUuids) {
                session.serviceUuids = newServiceUuids
                // The first result always reports, even an empty list, because the stored value
                // starts as null.
                listener?.onAdvertisedServicesChanged(deviceId, newServiceUuids)
            }
        }
    }

    /**
     * Turns GATT events for one connection into listener calls; its descriptor queue is filled in
     * onServicesDiscovered and drained one write per onDescriptorWrite.
     */
    private inner class GattCallbackHandler : BluetoothGattCallback() {
        // Only one GATT request may be outstanding, so each descriptor write waits for the last.
        private val pendingDescriptors = ArrayDeque<BluetoothGattDescriptor>()

        /**
         * Reports a notified value with the service and characteristic UUIDs as strings; a byte of
         * -16 becomes 240 after masking with 0xFF.
         */
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val deviceId: String? = gatt.device?.address
            val serviceUuid: UUID? = characteristic.getService()?.uuid
            val characteristicUuid: UUID? = characteristic.uuid

            if (deviceId != null && serviceUuid != null) {
                // Each byte arrives as its unsigned value, 0 to 255, as write takes it.
                listener?.onDataReceived(
                    deviceId, serviceUuid.toString(), characteristicUuid.toString(),
                    ArrayList(characteristic.value.toList().map { (it.toInt() and 0xFF).toShort() })
                )
            }
            super.onCharacteristicChanged(gatt, characteristic)
        }

        /**
         * A successful read goes through the same onDataReceived call as a notification, so the
         * listener cannot tell the two apart; a failed read reports nothing.
         */
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val deviceId: String? = gatt.device?.address
                val serviceUuid: UUID? = characteristic.getService()?.uuid
                val characteristicUuid: UUID? = characteristic.uuid

                if (deviceId != null && serviceUuid != null) {
                    listener?.onDataReceived(
                        deviceId, serviceUuid.toString(), characteristicUuid.toString(),
                        ArrayList(characteristic.value.toList().map { (it.toInt() and 0xFF).toShort() })
                    )
                }
            }
            super.onCharacteristicRead(gatt, characteristic, status)
        }

        /**
         * onCanWrite is keyed by device address and the service and characteristic UUID strings; a
         * failed status reports nothing to the listener.
         */
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val deviceId: String? = gatt.device?.address
                val serviceUuid: UUID? = characteristic.service?.uuid
                val characteristicUuid: UUID? = characteristic.uuid

                if (deviceId != null && serviceUuid != null) {
                    listener?.onCanWrite(deviceId, serviceUuid.toString(), characteristicUuid.toString())
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status)
        }

        /**
         * Only the connected and disconnected states act; intermediate states such as connecting
         * fall through to the super call.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val deviceId: String? = gatt.device?.address
            if (deviceId != null) {
                when (newState) {
                    // Services are discovered right after connecting; the listener learns of the
                    // link through onConnected.
                    BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // After close the stored handle cannot be reused, so a later connectDevice
                        // opens a fresh one through connectGatt.
                        gatt.close()
                        listener?.onDisconnected(deviceId)
                    }
                }
            }
            super.onConnectionStateChange(gatt, status, newState)
        }

        /**
         * For each characteristic that can notify, enables local notification and queues a write
         * of ENABLE_NOTIFICATION_VALUE to its client configuration descriptor. onConnected fires
         * right after the first write is issued, before the queue drains, and a failed discovery
         * reports nothing.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val serviceList: MutableList<String> = mutableListOf()

            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.services.forEach { gattService ->
                    serviceList.add(gattService.uuid.toString())
                    gattService.characteristics.forEach { gattCharacteristic ->
                        if ((gattCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            // A notifying characteristic without this descriptor still gets
                            // setCharacteristicNotification, but no descriptor write.
                            gattCharacteristic.getDescriptor(clientConfigurationUuid)?.let {
                                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                pendingDescriptors.add(it)
                            }
                            gatt.setCharacteristicNotification(gattCharacteristic, true)
                        }
                    }
                }
                // Starts the chain: with three queued descriptors, this writes the first, and each
                // of the next two onDescriptorWrite calls writes one more.
                pendingDescriptors.removeFirstOrNull()?.let { gatt.writeDescriptor(it) }

                val deviceId: String? = gatt.device?.address
                deviceId?.let { listener?.onConnected(it, ArrayList(serviceList)) }
            }
            super.onServicesDiscovered(gatt, status)
        }

        /**
         * Moves on to the next queued descriptor whatever the status, so one failed write does not
         * stall the rest.
         */
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            pendingDescriptors.removeFirstOrNull()?.let { gatt.writeDescriptor(it) }
            super.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var leScanner: BluetoothLeScanner? = null
    /**
     * Set once by setListener; every event that arrives before then is dropped.
     */
    private var listener: BleEventSink? = null
    /**
     * A single instance, so stopScan passes the same object that startScan registered.
     */
    private val scanCallback: ScanResultHandler = ScanResultHandler()

    /**
     * Keyed by device address; startScan replaces the whole map with one that keeps only addresses
     * still connected.
     */
    private var devices: HashMap<String, DeviceSession> = hashMapOf()

    /**
     * Client characteristic configuration descriptor from the Bluetooth standard, written to turn
     * notifications on.
     */
    private val clientConfigurationUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * STATE_ON fetches the LE scanner if init could not get one and reports onBlePoweredOn; every
     * other state, including TURNING_ON, TURNING_OFF and the ERROR default, reports
     * onBlePoweredOff.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_ON -> {
                        if (leScanner == null && bluetoothAdapter != null) {
                            leScanner = bluetoothAdapter?.bluetoothLeScanner
                        }
                        listener?.onBlePoweredOn()
                    }
                    else -> listener?.onBlePoweredOff()
                }
            }
        }
    }

    /**
     * The scanner can be null while Bluetooth is off, which is why stateReceiver fetches it again
     * when the adapter turns on.
     */
    init {
        bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager?.adapter
            if (bluetoothAdapter != null) {
                leScanner = bluetoothAdapter?.bluetoothLeScanner
            }
        }

        activity.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * Only the first delegate is kept; later calls are ignored, so the sink cannot be swapped or
     * cleared.
     */
    fun setListener(delegate: BleEventSink) {
        if (listener == null) listener = delegate
    }

    /**
     * Asks the system for GATT-connected devices and matches by address, so the answer reflects
     * the real link state, not the session map.
     */
    private fun isDeviceConnected(deviceId: String): Boolean {
        val devices = bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT)
        return devices?.filter { it.address == deviceId }?.isNotEmpty() == true
    }

    /**
     * Acts only on addresses already seen in a scan and not yet linked; an unknown address is
     * ignored silently.
     */
    fun connectDevice(deviceId: String) {
        if (!isDeviceConnected(deviceId)) {
            devices[deviceId]?.connect()
        }
    }

    /**
     * disconnect only starts the teardown; onConnectionStateChange then closes the handle and
     * reports onDisconnected.
     */
    fun disconnectDevice(deviceId: String) {
        if (isDeviceConnected(deviceId)) {
            devices[deviceId]?.gatt?.disconnect()
        }
    }

    /**
     * Walks the session map only, so a device that is connected but absent from the map is left
     * alone.
     */
    fun disconnectAll() = devices.forEach { (deviceId, _) -> disconnectDevice(deviceId) }

    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.state == BluetoothAdapter.STATE_ON
    }

    /**
     * UUID.fromString throws on a malformed string; a missing session, GATT handle, service or
     * characteristic makes the call do nothing.
     */
    fun readCharacteristic(deviceId: String, serviceUuid: String, characteristicUuid: String) {
        val bluetoothService: BluetoothGattService? = devices[deviceId]?.gatt?.getService(
            UUID.fromString(serviceUuid)
        )
        val bluetoothCharacteristic: BluetoothGattCharacteristic? = bluetoothService?.getCharacteristic(
            UUID.fromString(characteristicUuid)
        )
        // On success, the value is delivered through onDataReceived.
        if (bluetoothCharacteristic != null) devices[deviceId]?.gatt?.readCharacteristic(bluetoothCharacteristic)
    }

    /**
     * Dropping unconnected sessions first means those devices are rediscovered and their cached
     * advertisement values start over. Each service string becomes its own ScanFilter, and a
     * result needs to match only one of them; an empty list scans without filtering. Nothing
     * starts while the adapter is off.
     */
    fun startScan(services: ArrayList<String>) {
        devices = HashMap(devices.filterKeys { isDeviceConnected(it) })

        if (isBluetoothEnabled()) {
            val filters: MutableList<ScanFilter> = mutableListOf()
            services.forEach {
                filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(it))).build())
            }

            leScanner?.startScan(
                filters, ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(), scanCallback
            )
        }
    }

    fun setManufacturerId(deviceId: String, manufacturerId: Int) {
        // This only affects devices already found; call it after onDeviceDiscovered.
        devices[deviceId]?.manufacturerId = manufacturerId
    }

    /**
     * Sets the UUID whose service data later scan results compare; an unknown address is ignored
     * and a malformed UUID throws.
     */
    fun setServiceDataUuid(deviceId: String, serviceDataUuid: String) {
        devices[deviceId]?.serviceDataUuid = ParcelUuid(UUID.fromString(serviceDataUuid))
    }

    /**
     * Passes the same callback object that startScan registered, which the scanner needs to find
     * the scan to stop.
     */
    fun stopScan() {
        leScanner?.stopScan(scanCallback)
    }

    /**
     * Each Short is narrowed to its low byte, so values from 0 to 255 map back to the bytes
     * onDataReceived produced, for example 240 becomes -16; larger values lose their upper bits.
     */
    fun writeCharacteristic(
        deviceId: String,
        serviceUuid: String,
        characteristicUuid: String,
        data: ArrayList<Short>,
        withResponse: Boolean
    ) {
        val bluetoothService: BluetoothGattService? = devices[deviceId]?.gatt?.getService(
            UUID.fromString(serviceUuid)
        )
        val bluetoothCharacteristic: BluetoothGattCharacteristic? = bluetoothService?.getCharacteristic(
            UUID.fromString(characteristicUuid)
        )
        if (bluetoothCharacteristic != null) {
            val outData = ByteArray(data.size)
            for (i in outData.indices) outData[i] = data[i].toByte()
            // WRITE_TYPE_DEFAULT asks the peer to acknowledge, and only success raises
            // onCanWrite.
            bluetoothCharacteristic.writeType = if (withResponse) BluetoothGattCharacteristic
                .WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            bluetoothCharacteristic.value = outData
            devices[deviceId]?.gatt?.writeCharacteristic(bluetoothCharacteristic)
        }
    }
}
