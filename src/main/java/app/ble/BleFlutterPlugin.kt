/*
 * Bridges a Flutter app to a native Bluetooth LE central: commands arrive on one method channel
 * and are forwarded to a shared BluetoothConnectionManager, and that manager's callbacks come back
 * through this class as a BleEventSink. Each callback is pushed over an event channel as a map
 * whose "opcode" entry names the event. registerWith must run first, because it wires both
 * channels, stores the activity, requests runtime permissions and creates the central. The
 * central, the activity and the stream handler live in the companion, so every instance of the
 * class shares them.
 */
package app.ble

import android.Manifest
import android.app.Activity

import androidx.core.app.ActivityCompat

import app.bluetooth.BluetoothConnectionManager

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class BleFlutterPlugin() : MethodChannel.MethodCallHandler, BleEventSink {
    companion object {
        /**
         * Stays null until registerWith has an activity or setCentral is called. While it is null,
         * the safe calls make every command do nothing, yet most commands still answer null.
         */
        private var central: BluetoothConnectionManager? = null
        /**
         * Every event callback posts its work to this activity's UI thread, so while it is null
         * each event is dropped without any error.
         */
        private var activity: Activity? = null
        /**
         * One handler is used by the event channel and by all plugin instances, so an event sent
         * from any instance reaches the same Dart listener.
         */
        private val eventStreamHandler = BleEventStreamHandler()

        fun getEventStreamHandler() = eventStreamHandler

        /**
         * Replaces the manager for all instances. A new manager only gets a plugin as its listener
         * once the next method call arrives.
         */
        fun setCentral(c: BluetoothConnectionManager?) {
            central = c
        }

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            // These channel names have to be the same strings the Flutter side opens, or calls and
            // events never meet.
            val methodChannel = MethodChannel(registrar.messenger(), "root_ble_flutter_tx")
            val eventChannel = EventChannel(registrar.messenger(), "root_ble_flutter_rx")
            // This instance answers calls but is not yet the central's listener. That happens on
            // its first onMethodCall.
            methodChannel.setMethodCallHandler(BleFlutterPlugin())
            eventChannel.setStreamHandler(getEventStreamHandler())
            activity = registrar.activity()
            if (activity != null) {
                val currentActivity = activity as Activity
                // The permission request is asynchronous and its result is not awaited here, so
                // the central is created right away whether or not the user grants access.
                ActivityCompat.requestPermissions(
                    currentActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    1
                )
                setCentral(BluetoothConnectionManager(currentActivity))
            }
        }
    }

    override fun onBlePoweredOn() {
        // Event sink messages are sent on the main thread, as Flutter platform channels expect, so
        // each callback hops there first. The same pattern repeats in every callback below.
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "blePoweredOn"
                )
            )
        }
    }

    override fun onCanWrite(deviceId: String, serviceUuid: String, characteristicUuid: String) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "canWrite",
                    "deviceId" to deviceId,
                    "serviceUuid" to serviceUuid,
                    "characteristicUuid" to characteristicUuid
                )
            )
        }
    }

    /**
     * The received bytes come as a list of Short values and are forwarded unchanged for the
     * channel codec to encode.
     */
    override fun onDataReceived(
        deviceId: String,
        serviceUuid: String,
        characteristicUuid: String,
        data: ArrayList<Short>
    ) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "dataReceived",
                    "deviceId" to deviceId,
                    "serviceUuid" to serviceUuid,
                    "characteristicUuid" to characteristicUuid,
                    "data" to data,
                )
            )
        }
    }

    override fun onBlePoweredOff() {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "blePoweredOff"
                )
            )
        }
    }

    /**
     * Reports the connected device together with the list of service identifiers the central
     * supplies.
     */
    override fun onConnected(deviceId: String, services: ArrayList<String>) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "connected",
                    "deviceId" to deviceId,
                    "services" to services
                )
            )
        }
    }

    override fun onDeviceDiscovered(deviceId: String) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "deviceDiscovered",
                    "deviceId" to deviceId,
                )
            )
        }
    }

    override fun onAdvertisedServicesChanged(deviceId: String, advertisedServices: List<String>) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "advertisedServicesChanged",
                    "deviceId" to deviceId,
                    "advertisedServices" to advertisedServices
                )
            )
        }
    }

    override fun onNameChanged(deviceId: String, name: String) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "nameChanged",
                    "deviceId" to deviceId,
                    "name" to name
                )
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The listener is set again on every call, so whichever instance handles commands is also
        // the one that turns central callbacks into events.
        central?.setListener(this)
        // Apart from isBleOn and argument errors, a command replies null once it is handed to the
        // central; its outcome arrives as events.
        when (call.method) {
            "disconnectAll" -> central?.disconnectAll()

            "disconnect" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }
                // If the deviceId is missing or is not a String, the reply is a
                // DISCONNECT_WRONG_ARGS error and nothing is sent to the central.
                val deviceId = args["deviceId"] as? String
                if (deviceId == null) {
                    result.error("DISCONNECT_WRONG_ARGS", "Write error: wrong arguments", null)
                    return
                }
                central?.disconnectDevice(deviceId)
            }

            "connect" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }
                val deviceId = args["deviceId"] as? String
                if (deviceId == null) {
                    result.error("CONNECT_WRONG_ARGS", "Write error: wrong arguments", null)
                    return
                }
                central?.connectDevice(deviceId)
            }

            "scan" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }

                // Only the container type is checked here. The later cast to ArrayList<String> is
                // unchecked, so the element types are not verified at this point.
                val services = args["services"] as? ArrayList<*>
                if (services == null) {
                    result.error("SCAN_WRONG_ARGS", "Write error: wrong arguments", null)
                    return
                }

                central?.startScan(services as ArrayList<String>)
            }

            "stopScan" -> {
                central?.stopScan()
            }

            "read" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }

                // All three identifiers must be Strings; if any one is absent, the single
                // READ_WRONG_ARGS error is returned.
                val deviceId = args["deviceId"] as? String
                val serviceUuid = args["serviceUuid"] as? String
                val characteristicUuid = args["characteristicUuid"] as? String
                if (deviceId == null || serviceUuid == null || characteristicUuid == null) {
                    result.error("READ_WRONG_ARGS", "Write error: wrong arguments", null)
                    return
                }

                central?.readCharacteristic(deviceId, serviceUuid, characteristicUuid)
            }

            "write" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }

                val deviceId = args["deviceId"] as? String
                val serviceUuid = args["serviceUuid"] as? String
                val characteristicUuid = args["characteristicUuid"] as? String
                // As with scan, only the list type of data is checked, and it is later passed on
                // as ArrayList<Short> through an unchecked cast. withResponse must arrive as a
                // Boolean, so a missing flag fails the whole write.
                val data = args["data"] as? ArrayList<*>
                val withResponse = args["withResponse"] as? Boolean
                // Every command's argument error carries the same "Write error" message, so only
                // the error code tells the commands apart.
                if (deviceId == null || serviceUuid == null || characteristicUuid == null || data == null || withResponse == null) {
                    result.error("WRITE_WRONG_ARGS", "Write error: wrong arguments", null)
                    return
                }

                central?.writeCharacteristic(
                    deviceId,
                    serviceUuid,
                    characteristicUuid,
                    data as ArrayList<Short>,
                    withResponse
                )
            }

            "isBleOn" -> {
                // With no central, Bluetooth is reported as off.
                central?.let {
                    result.success(it.isBluetoothEnabled())
                } ?: result.success(false)
                // This return skips the shared success(null) at the end. A MethodChannel Result
                // may be answered only once, and this one has already been answered.
                return
            }
            "setServiceDataUuid" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }

                val deviceId = args["deviceId"] as? String
                val serviceDataUuid = args["serviceDataUuid"] as? String
                if (deviceId == null || serviceDataUuid == null) {
                    result.error(
                        "SET_SERVICEDATA_UUID_WRONG_ARGS",
                        "Write error: wrong arguments",
                        null
                    )
                    return
                }

                central?.setServiceDataUuid(deviceId, serviceDataUuid)
            }
            "setManufacturerId" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    return
                }

                val deviceId = args["deviceId"] as? String
                // The standard codec decodes Dart ints that fit in 32 bits as Int and larger ones
                // as Long. For example, 76 passes this cast, while 4294967296 arrives as a Long
                // and produces SET_MANUFACTURER_ID_WRONG_ARGS.
                val manufacturerId = args["manufacturerId"] as? Int
                if (deviceId == null || manufacturerId == null) {
                    result.error(
                        "SET_MANUFACTURER_ID_WRONG_ARGS",
                        "Write error: wrong arguments",
                        null
                    )
                    return
                }

                central?.setManufacturerId(deviceId, manufacturerId)
            }

            else -> {
                // An unknown method name gets notImplemented, and the return keeps the shared
                // success reply from being sent as a second answer.
                result.notImplemented()
                return
            }
        }
        // This is the common reply for every command that reached the central, and also for
        // commands skipped because no central exists.
        result.success(null)
    }

    /**
     * A ByteArray is encoded by the standard codec as a Uint8List on the Dart side.
     */
    override fun onAdvertisedDataChanged(deviceId: String, advertisedData: ByteArray) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "advertisedDataChanged",
                    "deviceId" to deviceId,
                    "advertisedData" to advertisedData
                )
            )
        }
    }

    override fun onServiceDataChanged(deviceId: String, serviceData: ByteArray) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "serviceDataChanged",
                    "deviceId" to deviceId,
                    "serviceData" to serviceData
                )
            )
        }
    }

    /**
     * A disconnect event carries only the device id, with no reason code.
     */
    override fun onDisconnected(deviceId: String) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "disconnected",
                    "deviceId" to deviceId
                )
            )
        }
    }

    /**
     * Unlike service data and advertised data, which are byte arrays, manufacturer data is
     * forwarded as a String.
     */
    override fun onManufacturerDataChanged(deviceId: String, manufacturerData: String) {
        activity?.runOnUiThread {
            eventStreamHandler.sendEvent(
                mapOf(
                    "opcode" to "manufacturerDataChanged",
                    "deviceId" to deviceId,
                    "manufacturerData" to manufacturerData
                )
            )
        }
    }
}
