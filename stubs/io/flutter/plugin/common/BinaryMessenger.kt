// Stand-in for the Flutter embedding (the Dart VM and engine cannot run here): a plain messenger
// that carries method calls, not encoded bytes, between the native side and the Dart side.
package io.flutter.plugin.common

/** One end of the engine's channel link: what it sends reaches the handlers of the other end. */
interface BinaryMessenger {
    /** Receives the calls that arrive on one channel, and answers each through its reply. */
    fun interface MessageHandler {
        fun onMessage(call: MethodCall, reply: MethodChannel.Result)
    }

    /** Sends [call] to the other end on [channel]; [reply] hears its answer, when given. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?)

    /** Routes the calls that arrive on [channel] to [handler]; null stops listening. */
    fun setMessageHandler(channel: String, handler: MessageHandler?)
}
