/*
 * Declares one callback per event the connection manager reports: adapter power, a newly seen
 * device, each changed advertising field, a connection with its service UUIDs, characteristic
 * data, write readiness and a disconnection.
 */
package app.ble

/** What BluetoothConnectionManager reports; BleFlutterPlugin posts each as an event. */
interface BleEventSink {
    fun onBlePoweredOn()
    fun onBlePoweredOff()
    fun onDeviceDiscovered(deviceId: String)
    fun onNameChanged(deviceId: String, name: String)
    fun onAdvertisedDataChanged(deviceId: String, advertisedData: ByteArray)
    fun onServiceDataChanged(deviceId: String, serviceData: ByteArray)
    fun onManufacturerDataChanged(deviceId: String, manufacturerData: String)
    fun onAdvertisedServicesChanged(deviceId: String, advertisedServices: List<String>)
    fun onConnected(deviceId: String, services: ArrayList<String>)
    /**
     * The tests expect each byte here as its unsigned value, so a byte of -1 arrives as 255.
     */
    fun onDataReceived(deviceId: String, serviceUuid: String, characteristicUuid: String, data: ArrayList<Short>)
    fun onCanWrite(deviceId: String, serviceUuid: String, characteristicUuid: String)
    fun onDisconnected(deviceId: String)
}
