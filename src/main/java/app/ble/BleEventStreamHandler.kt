package app.ble

import y7.c_2

class BleEventStreamHandler : c_2.d_2 {
    /**
     * Null before b and after e; sendEvent then drops events.
     */
    private var eventSink: c_2.b_2? = null

    fun sendEvent(data: Map<String, Any?>) {
        eventSink?.a(data)
    }

    override fun b(arguments: Any?, events: c_2.b_2) {
        eventSink = events
    }

    override fun e(arguments: Any?) {
        eventSink = null
    }
}
