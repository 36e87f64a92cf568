// Stand-in for the Flutter embedding (the Dart VM and engine cannot run here): no Dart code runs;
// whatever plays the Dart side (the start command, a test) talks through [dartMessenger].
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    private class End : BinaryMessenger {
        lateinit var other: End
        private val handlers = HashMap<String, BinaryMessenger.MessageHandler>()

        override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) {
            val answer = reply ?: Ignored
            other.handlers[channel]?.onMessage(call, answer) ?: answer.notImplemented()
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    private object Ignored : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    private val native = End()
    private val dart = End()

    init {
        native.other = dart
        dart.other = native
    }

    /** The native end: the app's channels are registered here. */
    val binaryMessenger: BinaryMessenger get() = native

    /** The Dart end: its sends reach the app's channels, its handlers hear the app's calls. */
    val dartMessenger: BinaryMessenger get() = dart
}
