// A plain stand-in for a Bluetooth LE peripheral, for the example and the tests: it drives
// Robolectric's Bluetooth shadows as a real device would the system. It advertises its name,
// service UUID (unless told not to), manufacturer data and service data as advertising bytes;
// serves one GATT service with a characteristic that can be read, written and notified and that
// carries its name as user description; and sends notifications.
package peripheral

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Peripheral(
    val address: String,
    private val name: String,
    private val serviceUuid: UUID,
    characteristicUuid: UUID,
    private val manufacturerId: Int,
    private val manufacturerData: ByteArray,
    private val serviceData: ByteArray,
    value: ByteArray,
    private val advertisesServiceUuid: Boolean = true
) {
    private val bluetoothManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val device = bluetoothManager.adapter.getRemoteDevice(address)
    private var gatt: BluetoothGatt? = null

    private val characteristic = BluetoothGattCharacteristic(
        characteristicUuid,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    init {
        shadowOf(device).setName(name)
        characteristic.value = value
        characteristic.addDescriptor(
            BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        characteristic.addDescriptor(
            BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
                .apply { this.value = name.toByteArray() }
        )
        BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic)
    }

    /** The advertising bytes: one length-type-value field for each thing advertised. */
    private fun advertisingBytes(): ByteArray {
        // All fields go into one record with room for 255 bytes, so the thermometer's 61-byte
        // advertisement is not held to the 31-byte legacy limit that a real device works within.
        val out = ByteBuffer.allocate(255).order(ByteOrder.LITTLE_ENDIAN)
        fun field(type: Int, body: ByteBuffer.() -> Unit) {
            val start = out.position()
            out.put(0).put(type.toByte()).body()
            out.put(start, (out.position() - start - 1).toByte())
        }
        field(0x09) { put(name.toByteArray()) }
        if (advertisesServiceUuid) field(0x07) { putUuid(serviceUuid) }
        field(0xFF) { putShort(manufacturerId.toShort()).put(manufacturerData) }
        field(0x21) { putUuid(serviceUuid).put(serviceData) }
        return out.array().copyOf(out.position())
    }

    /**
     * Advertises once: a scan started later finds this advertisement, and each scan running now
     * receives it.
     */
    fun advertise() {
        val parse = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
        // RSSI is always -50 and the timestamp 0, where a real scan result carries measured
        // values.
        val result = ScanResult(device, parse.invoke(null, advertisingBytes()) as ScanRecord, -50, 0L)
        val scanner = shadowOf(bluetoothManager.adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Accepts the link that the central's connectGatt asked for, and serves the service. */
    fun acceptConnection() {
        val gatt = shadowOf(device).bluetoothGatts.last()
        this.gatt = gatt
        shadowOf(gatt).addDiscoverableService(characteristic.service)
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        shadowOf(gatt).notifyConnection(address)
    }

    /** Sets the characteristic's value and notifies the central of it. */
    fun notify(value: ByteArray) {
        characteristic.value = value
        // The change is delivered even if the central never enabled notifications through the
        // client configuration descriptor, which a real GATT server requires first.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

    /** The characteristic's user description, as text. */
    fun description() = String(characteristic.getDescriptor(USER_DESCRIPTION).value)

    /** The bytes the central last wrote to the characteristic. */
    fun written(): ByteArray? = shadowOf(gatt).latestWrittenBytes

    private fun ByteBuffer.putUuid(uuid: UUID): ByteBuffer =
        putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)

    companion object {
        private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val USER_DESCRIPTION: UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb")
    }
}
