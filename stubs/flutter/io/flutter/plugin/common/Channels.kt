// A plain stand-in for the Flutter host's channel types, with only the members this plug-in calls:
// MethodChannel, EventChannel, MethodCall and the registrar. BinaryMessenger holds each channel's
// handler by name and gives the host's side: a method call sent to a channel with its reply, and
// listening on a channel. It is not the Flutter engine.
package io.flutter.plugin.common

import android.app.Activity

/**
 * Flutter's BinaryMessenger is an interface that passes encoded bytes; this class calls the
 * registered handlers directly and turns each reply into text.
 */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Sends [method] to [channel]: "success <value>", "error <code>: <message>", "notImplemented", or null when the handler does not answer. */
    fun send(channel: String, method: String, arguments: Any? = null): String? {
        var reply: String? = null
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code: $message" }
            override fun notImplemented() { reply = "notImplemented" }
        }) ?: return "notImplemented"
        return reply
    }

    fun listen(channel: String, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, events)
    }

    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    /**
     * Only success is declared here; Flutter's EventSink also has error and endOfStream.
     */
    fun interface EventSink {
        fun success(event: Any?)
    }
}

class MethodCall(val method: String, val arguments: Any?)

interface PluginRegistry {
    class Registrar(private val messenger: BinaryMessenger, private val activity: Activity?) {
        fun messenger(): BinaryMessenger = messenger

        fun activity(): Activity? = activity
    }
}
