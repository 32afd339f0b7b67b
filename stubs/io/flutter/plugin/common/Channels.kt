// Stand-in for Flutter's platform channels (the engine and the Dart side are not served here). The messenger keeps
// each channel's handler; the Dart side comes in through send and listen. As in Flutter, a handler's
// RuntimeException becomes an error reply, and a channel with no handler the Dart side's MissingPluginException.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = methodHandlers[channel]
            ?: return result.error("MissingPluginException", "No implementation found on channel $channel", null)
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, android.util.Log.getStackTraceString(e))
        }
    }

    fun listen(channel: String, events: EventChannel.EventSink) = streamHandlers[channel]!!.onListen(null, events)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
