/*
 * Runs the whole plug-in flow once and prints it. The adapter goes from its default state to on,
 * and a filtered scan finds two devices. One device is reported again after its manufacturer id
 * and service data UUID are set. The thermometer is then connected, read, notified and written,
 * the scale is connected, and both are dropped.
 */
package app.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import peripheral.Peripheral

/**
 * The start: plays the Flutter host. It registers the plug-in with an activity, listens on
 * root_ble_flutter_rx and prints each event, switches Bluetooth on, and sends each method call
 * over root_ble_flutter_tx, printing its reply. Two peripheral stand-ins answer.
 * Run with: mvn -q test -Dtest=BleHostExample
 */
@RunWith(RobolectricTestRunner::class)
class BleHostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val messenger = BinaryMessenger()
        BleFlutterPlugin.registerWith(PluginRegistry.Registrar(messenger, activity))
        // ByteArray values are turned into lists so their bytes print as numbers rather than as an
        // array reference.
        messenger.listen("root_ble_flutter_rx") { event ->
            println("event  " + (event as Map<*, *>).mapValues { (_, v) -> if (v is ByteArray) v.toList() else v })
        }
        // A null reply, from a call the plug-in never answers, prints as none.
        fun send(method: String, arguments: Any? = null) =
            println("reply  $method: " + (messenger.send("root_ble_flutter_tx", method, arguments) ?: "none"))

        send("isBleOn")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        activity.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
        )
        // Idling the main looper delivers the broadcast to the plug-in's receiver before isBleOn
        // is asked again.
        shadowOf(Looper.getMainLooper()).idle()
        send("isBleOn")

        val service = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val characteristic = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val thermometer = Peripheral(
            "00:11:22:33:44:55", "Thermometer", service, characteristic,
            0x0059, "21.5 C".toByteArray(), byteArrayOf(7, 8), byteArrayOf(1, -1)
        )
        val scale = Peripheral(
            "00:11:22:33:44:66", "Scale", service, characteristic,
            0x0059, "70 kg".toByteArray(), byteArrayOf(9), byteArrayOf(0)
        )
        // Both devices advertise before the scan starts, so the scan finds them among the scanner
        // shadow's stored results.
        thermometer.advertise()
        scale.advertise()
        send("scan", mapOf("services" to arrayListOf(service.toString())))
        send("setManufacturerId", mapOf("deviceId" to thermometer.address, "manufacturerId" to 0x0059))
        send("setServiceDataUuid", mapOf("deviceId" to thermometer.address, "serviceDataUuid" to service.toString()))
        // This second advertisement brings the manufacturer text and service data events, since
        // their ids are now set.
        thermometer.advertise()
        send("stopScan")

        send("connect", mapOf("deviceId" to thermometer.address))
        // This can only come after connect, because it takes the GATT object that the plug-in's
        // connectGatt created.
        thermometer.acceptConnection()
        val characteristicArgs = mapOf(
            "deviceId" to thermometer.address,
            "serviceUuid" to service.toString(),
            "characteristicUuid" to characteristic.toString()
        )
        send("read", characteristicArgs)
        thermometer.notify(byteArrayOf(-1))
        send("write", characteristicArgs + mapOf("data" to arrayListOf(1, 2, 255), "withResponse" to true))
        // Masking with 0xFF prints the written bytes unsigned: 1, 2 and 255.
        println("peripheral received " + thermometer.written()?.map { it.toInt() and 0xFF })

        send("connect", mapOf("deviceId" to scale.address))
        scale.acceptConnection()
        send("disconnect", mapOf("deviceId" to thermometer.address))
        send("disconnectAll")
        send("getRssi")
    }
}
