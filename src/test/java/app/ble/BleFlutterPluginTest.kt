/*
 * Runs the plug-in under Robolectric as the Flutter host would. Each test registers it with a real
 * activity and the messenger from io.flutter.plugin.common, sends method calls on
 * root_ble_flutter_tx, and checks the reply text and the event maps collected from
 * root_ble_flutter_rx. Peripheral objects play the devices: they advertise into Robolectric's
 * scanner shadow and accept the GATT link the plug-in opens. Most tests scan, connect and then
 * clear the events, so that only the step under test is checked.
 */
package app.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import peripheral.Peripheral

@RunWith(RobolectricTestRunner::class)
class BleFlutterPluginTest {
    private val service = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    private val characteristic = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    /**
     * This messenger keeps each channel's handler by name, so the plug-in must be registered
     * before anything is sent or listened to.
     */
    private val messenger = BinaryMessenger()
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var activity: Activity
    private lateinit var thermometer: Peripheral

    @Before
    fun register() {
        // The adapter is switched on before registration, so isBleOn answers true unless a test
        // turns it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BleFlutterPlugin.registerWith(PluginRegistry.Registrar(messenger, activity))
        // Listening starts the plug-in's stream, and every event map posted after that is
        // collected here.
        messenger.listen("root_ble_flutter_rx") { events.add(it as Map<*, *>) }
        thermometer = peripheral("00:11:22:33:44:55", service)
    }

    private fun peripheral(address: String, serviceUuid: UUID) = Peripheral(
        address, "Thermometer", serviceUuid, characteristic,
        0x0059, "21.5 C".toByteArray(), byteArrayOf(7, 8), byteArrayOf(1, -1)
    )

    private fun send(method: String, arguments: Any? = null) =
        messenger.send("root_ble_flutter_tx", method, arguments)

    private fun opcodes() = events.map { it["opcode"] }

    private fun scan() {
        thermometer.advertise()
        send("scan", mapOf("services" to arrayListOf(service.toString())))
    }

    /**
     * The call goes out first, and then the peripheral accepts the GATT link the plug-in opened;
     * the connected event follows that acceptance.
     */
    private fun connect(device: Peripheral = thermometer) =
        send("connect", mapOf("deviceId" to device.address)).also { device.acceptConnection() }

    private fun characteristicArgs() = mapOf(
        "deviceId" to thermometer.address,
        "serviceUuid" to service.toString(),
        "characteristicUuid" to characteristic.toString()
    )

    private fun broadcastState(state: Int) {
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // Broadcasts are delivered on the main looper, so it is idled to let the plug-in's
        // receiver run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerRequestsThePermissionsAndServesTheChannels() {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            request.requestedPermissions.toList()
        )
        assertEquals("success true", send("isBleOn"))
    }

    @Test
    fun cancelledStreamGetsNoEvents() {
        send("isBleOn")
        broadcastState(BluetoothAdapter.STATE_ON)
        // After cancelling, the STATE_OFF broadcast must post nothing, so only the earlier
        // blePoweredOn remains.
        messenger.cancel("root_ble_flutter_rx")
        broadcastState(BluetoothAdapter.STATE_OFF)
        assertEquals(listOf("blePoweredOn"), opcodes())
    }

    @Test
    fun isBleOnFollowsTheAdapter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        assertEquals("success false", send("isBleOn"))
    }

    @Test
    fun adapterStateChangesArePosted() {
        send("isBleOn")
        broadcastState(BluetoothAdapter.STATE_ON)
        // STATE_TURNING_OFF already counts as powered off, so no STATE_OFF is needed for the
        // second event.
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF)
        assertEquals(listOf("blePoweredOn", "blePoweredOff"), opcodes())
    }

    @Test
    fun scanReportsMatchingDevicesOnce() {
        // This device advertises a random service UUID, so the scan's service filter leaves it
        // out.
        peripheral("00:11:22:33:44:66", UUID.randomUUID()).advertise()
        scan()
        // A repeat advertisement with the same data adds no events, so the four opcodes come from
        // the first report alone.
        thermometer.advertise()
        assertEquals(
            listOf("deviceDiscovered", "nameChanged", "advertisedDataChanged", "advertisedServicesChanged"),
            opcodes()
        )
        assertEquals(thermometer.address, events[0]["deviceId"])
        assertEquals("Thermometer", events[1]["name"])
        assertEquals(listOf(service.toString()), events[3]["advertisedServices"])
    }

    @Test
    fun scanWithNoServicesReportsADeviceThatAdvertisesNone() {
        // An empty service list lets any device through; the tag advertises no service UUID and is
        // still reported, with an empty list.
        send("scan", mapOf("services" to arrayListOf<String>()))
        Peripheral("00:11:22:33:44:77", "Tag", service, characteristic, 0x0059, byteArrayOf(), byteArrayOf(), byteArrayOf(), false).advertise()
        assertEquals(emptyList<String>(), events.last()["advertisedServices"])
    }

    @Test
    fun manufacturerDataIsPostedAsTextOnceItsIdIsSet() {
        scan()
        // 0x0059 is the id the peripheral advertises, so its manufacturer bytes, "21.5 C" as
        // UTF-8, are posted back as that text.
        send("setManufacturerId", mapOf("deviceId" to thermometer.address, "manufacturerId" to 0x0059))
        // Clearing here drops the scan's first reports, so only the next advertisement's events
        // are compared.
        events.clear()
        thermometer.advertise()
        assertEquals(listOf(mapOf("opcode" to "manufacturerDataChanged", "deviceId" to thermometer.address, "manufacturerData" to "21.5 C")), events)
    }

    @Test
    fun serviceDataIsPostedOnceItsUuidIsSet() {
        scan()
        send("setServiceDataUuid", mapOf("deviceId" to thermometer.address, "serviceDataUuid" to service.toString()))
        events.clear()
        thermometer.advertise()
        assertEquals(listOf("serviceDataChanged"), opcodes())
        // Only the service data bytes that follow the UUID are posted, 7 and 8 here.
        assertArrayEquals(byteArrayOf(7, 8), events[0]["serviceData"] as ByteArray)
    }

    @Test
    fun stopScanEndsTheReports() {
        scan()
        send("stopScan")
        events.clear()
        peripheral("00:11:22:33:44:66", service).advertise()
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun connectPostsTheServices() {
        scan()
        events.clear()
        // connect answers success with null at once; the connected event then lists the one
        // service the peripheral serves.
        assertEquals("success null", connect())
        assertEquals(listOf(mapOf("opcode" to "connected", "deviceId" to thermometer.address, "services" to listOf(service.toString()))), events)
        assertEquals("Thermometer", thermometer.description())
    }

    @Test
    fun readPostsEachByteUnsigned() {
        scan()
        connect()
        events.clear()
        send("read", characteristicArgs())
        // The characteristic holds bytes 1 and -1; each is posted as an unsigned short, giving 1
        // and 255, next to the three identifying fields.
        assertEquals(listOf(characteristicArgs() + mapOf("opcode" to "dataReceived", "data" to listOf<Short>(1, 255))), events)
    }

    @Test
    fun notificationPostsEachByteUnsigned() {
        scan()
        connect()
        events.clear()
        thermometer.notify(byteArrayOf(-1))
        assertEquals(listOf(characteristicArgs() + mapOf("opcode" to "dataReceived", "data" to listOf<Short>(255))), events)
    }

    @Test
    fun writeSendsTheBytesAndPostsCanWrite() {
        scan()
        connect()
        events.clear()
        // The host sends ints from 0 to 255; 255 reaches the peripheral as byte -1, and canWrite
        // follows with the identifying fields.
        send("write", characteristicArgs() + mapOf("data" to arrayListOf(1, 2, 255), "withResponse" to true))
        assertArrayEquals(byteArrayOf(1, 2, -1), thermometer.written())
        assertEquals(listOf(characteristicArgs() + mapOf("opcode" to "canWrite")), events)
    }

    @Test
    fun disconnectPostsDisconnected() {
        scan()
        connect()
        events.clear()
        send("disconnect", mapOf("deviceId" to thermometer.address))
        assertEquals(listOf(mapOf("opcode" to "disconnected", "deviceId" to thermometer.address)), events)
    }

    @Test
    fun disconnectAllDisconnectsEachDevice() {
        val scale = peripheral("00:11:22:33:44:66", service)
        scale.advertise()
        scan()
        connect()
        connect(scale)
        events.clear()
        send("disconnectAll")
        // The disconnect order is not fixed, so the devices are compared as a set and the opcodes
        // only by count.
        assertEquals(setOf(thermometer.address, scale.address), events.map { it["deviceId"] }.toSet())
        assertEquals(listOf("disconnected", "disconnected"), opcodes())
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", send("requestMtu"))
    }

    @Test
    fun aMissingFieldGetsTheMethodsWrongArgsCode() {
        val device = mapOf("deviceId" to thermometer.address)
        val expected = mapOf(
            "disconnect" to "DISCONNECT_WRONG_ARGS",
            "connect" to "CONNECT_WRONG_ARGS",
            "scan" to "SCAN_WRONG_ARGS",
            "read" to "READ_WRONG_ARGS",
            "write" to "WRITE_WRONG_ARGS",
            "setServiceDataUuid" to "SET_SERVICEDATA_UUID_WRONG_ARGS",
            "setManufacturerId" to "SET_MANUFACTURER_ID_WRONG_ARGS"
        )
        // endsWith("connect") matches both connect and disconnect, which get an empty map; the
        // other methods get only deviceId, so each call lacks a field it needs.
        expected.forEach { (method, code) ->
            assertEquals("error $code: Write error: wrong arguments", send(method, if (method.endsWith("connect")) emptyMap() else device))
        }
        // A non-map argument gets no reply at all, which the messenger returns as null.
        assertNull(send("connect", "not a map"))
    }
}
