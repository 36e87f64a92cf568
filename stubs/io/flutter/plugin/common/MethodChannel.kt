// Stand-in for the Flutter embedding (the Dart VM and engine cannot run here).
package io.flutter.plugin.common

/** A named channel on a [BinaryMessenger]: calls it, and handles the calls that arrive on it. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /** The answer to one call: exactly one of its members is called. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let { h -> BinaryMessenger.MessageHandler { call, reply -> h.onMethodCall(call, reply) } },
        )
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback)
    }
}
