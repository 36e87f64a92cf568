// Stand-in for the ad SDKs' log (ironSource-style log channels), a shrunk class of the ad SDK.
// Writes to android.util.Log under the tag "AdapterLog", prefixed with the channel.
package unnamed

import android.util.Log

enum class AdapterLog {
    API,
    ADAPTER_CALLBACK;

    /** Logs the calling method's name, then [message] if any. */
    fun verbose(message: String = "") {
        Log.v(TAG, "$name ${caller()} $message".trimEnd())
    }

    fun d(message: String) {
        Log.d(TAG, "$name $message")
    }

    fun error(message: String) {
        Log.e(TAG, "$name ${caller()} $message")
    }

    /** The first method on the stack outside these log stand-ins. */
    private fun caller(): String =
        Throwable().stackTrace.firstOrNull { !it.className.startsWith("unnamed.") }?.methodName.orEmpty()

    private companion object {
        const val TAG = "AdapterLog"
    }
}
