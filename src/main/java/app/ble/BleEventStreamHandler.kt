package app.ble

import io.flutter.plugin.common.EventChannel

class BleEventStreamHandler : EventChannel.StreamHandler {
    /**
     * Null before onListen and after onCancel; sendEvent then drops events.
     */
    private var eventSink: EventChannel.EventSink? = null

    fun sendEvent(data: Map<String, Any?>) {
        eventSink?.success(data)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
