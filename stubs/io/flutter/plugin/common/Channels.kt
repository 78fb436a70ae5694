// Stand-in for the Flutter engine's channels (io.flutter.plugin.common), which are not served. There is
// no Dart VM here: calls, replies and events pass as objects between the plugins and the Dart side
// that the messenger holds, in the shapes Flutter's codec gives (Integer, Double, HashMap, ArrayList).
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec private constructor() : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streams = LinkedHashMap<String, EventChannel.StreamHandler>()

    /** The Dart side: gets each call a plugin makes back (channel, method, arguments) and each event (channel, "event", value). */
    var dart: (channel: String, method: String, value: Any?) -> Unit = { _, _, _ -> }

    /** A method call from the Dart side; with no handler on the channel it is not implemented, and a handler's exception is an error reply. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
    }

    /** The Dart side listens to an event channel. */
    fun listen(channel: String) {
        // Listening again calls no onCancel first, unlike Flutter, which cancels the old stream.
        streams.getValue(channel).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = dart(channel, "event", event)
        })
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * This reaches dart at once, unlike Flutter, which delivers the call asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, method, arguments)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streams.remove(name) else messenger.streams[name] = handler
    }
}

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
