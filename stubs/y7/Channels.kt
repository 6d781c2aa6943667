// A plain stand-in for the Flutter host's channel types, under the names this plug-in's code uses:
// j_2 the method channel, c_2 the event channel, i_2 a method call, n_2 the registrar. Messenger
// holds each channel's handler by name and gives the host's side: a method call sent to a channel
// with its reply, and listening on a channel. It is not the Flutter engine.
package y7

import android.app.Activity

class Messenger {
    internal val methodHandlers = HashMap<String, j_2.c_2>()
    internal val streamHandlers = HashMap<String, c_2.d_2>()

    /** Sends [method] to [channel]: "success <value>", "error <code>: <message>", "notImplemented", or null when the handler does not answer. */
    fun send(channel: String, method: String, arguments: Any? = null): String? {
        var reply: String? = null
        methodHandlers[channel]?.i(i_2(method, arguments), object : j_2.d_2 {
            override fun a(result: Any?) { reply = "success $result" }
            override fun b(code: String, message: String?, details: Any?) { reply = "error $code: $message" }
            override fun c() { reply = "notImplemented" }
        }) ?: return "notImplemented"
        return reply
    }

    fun listen(channel: String, events: c_2.b_2) {
        streamHandlers[channel]?.b(null, events)
    }

    fun cancel(channel: String) {
        streamHandlers[channel]?.e(null)
    }
}

class j_2(private val messenger: Messenger, private val name: String) {
    fun e(handler: c_2) {
        messenger.methodHandlers[name] = handler
    }

    interface c_2 {
        fun i(call: i_2, result: d_2)
    }

    interface d_2 {
        fun a(result: Any?)
        fun b(code: String, message: String?, details: Any?)
        fun c()
    }
}

class c_2(private val messenger: Messenger, private val name: String) {
    fun d(handler: d_2) {
        messenger.streamHandlers[name] = handler
    }

    interface d_2 {
        fun b(arguments: Any?, events: b_2)
        fun e(arguments: Any?)
    }

    fun interface b_2 {
        fun a(event: Any?)
    }
}

class i_2(val a: String, val b: Any?)

class n_2(private val messenger: Messenger, private val activity: Activity?) {
    fun f(): Messenger = messenger

    fun e(): Activity? = activity
}
