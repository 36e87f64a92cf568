// Stand-in for the Flutter embedding (the Dart VM and engine cannot run here).
package io.flutter.plugin.common

/** A method call on a channel: its name and its arguments, usually a map. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
