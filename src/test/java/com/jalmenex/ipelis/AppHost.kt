package com.jalmenex.ipelis

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.jalmenex.ipelis.nativeplayer.NativePlayback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Plays the host's part under Robolectric, and no more: starts [MainActivity], plays the Dart side
 * on the engine's channels, starts the activities and services the app starts (the top activity is
 * resumed, the ones below stopped), runs the main looper in step with real time for the player's
 * threads, and records every reply, event and notification. [out] prints them as they come.
 */
class AppHost(private val out: ((String) -> Unit)? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val posted = HashMap<Int, String>()
    /** Events the app sent to Dart: the `type` (or method) and its arguments. */
    val events = ArrayList<Pair<String, Map<*, *>>>()
    /** Activities the app opened that are not its own (installer, settings, pickers). */
    val opened = ArrayList<Intent>()
    /** Notifications as they were last posted, by id. */
    val notifications = LinkedHashMap<Int, Notification>()

    val main: MainActivity
    private val dart: io.flutter.plugin.common.BinaryMessenger

    init {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        stack += controller
        main = controller.get()
        dart = main.flutterEngine!!.dartExecutor.dartMessenger
        for (channel in CHANNELS) dart.setMessageHandler(channel) { call, reply ->
            val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
            events += ((args["type"] as? String) ?: call.method) to args
            out?.invoke("event $channel ${call.method} $args")
            reply.success(null)
        }
        settle()
    }

    val top: Activity get() = stack.last().get()

    /** The running instance of the service [cls], if the app started it. */
    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get()?.let(cls::cast)

    /** Ends what is left running (the playback, screens, services), as the process would die. */
    fun shutdown() {
        NativePlayback.current()?.end()
        settle()
        stack.removeAt(stack.size - 1).pause().stop().destroy()
        stack.reversed().forEach { it.destroy() }
        stack.clear()
        services.values.forEach { it.destroy() }
        services.clear()
        settle()
    }

    /** The answer to one call, once it arrives. */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true; error = errorCode; value = errorMessage
        }
        override fun notImplemented() { done = true; error = "notImplemented" }
        override fun toString() = if (error != null) "error $error: $value" else "success $value"
    }

    /** Calls [method] on [channel] as Dart would, and runs the looper until it is answered. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        dart.send(channel, MethodCall(method, arguments), reply)
        settle()
        waitUntil(10_000) { reply.done }
        out?.invoke("reply $channel.$method: ${if (reply.done) reply else "none"}")
        return reply
    }

    /** Starts a service of the app as the Dart side's plugins would. */
    fun startService(className: String, action: String?, extras: Map<String, Any?>) {
        val intent = Intent().setClassName(app, className).setAction(action)
        intent.putExtras(bundleOf(extras))
        app.startService(intent)
        settle()
    }

    /** Lets [ms] of real time pass with the main looper and the clock running. */
    fun waitMs(ms: Long) {
        waitUntil(ms) { false }
    }

    /** Runs the looper in 10 ms steps until [done] or [timeoutMs]; returns whether it is done. */
    fun waitUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        var left = timeoutMs
        while (!done() && left > 0) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            settle()
            left -= 10
        }
        return done()
    }

    /** Runs what is due on the main looper, then does what the system would for what it asked. */
    fun settle() {
        var again = true
        while (again) {
            again = false
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedActivity
            if (started != null) { launch(started); again = true }
            val service = shadowOf(app).nextStartedService
            if (service != null) { startCommand(service); again = true }
            val stopped = shadowOf(app).nextStoppedService
            if (stopped != null) { services.remove(stopped.component?.className)?.destroy(); again = true }
            services.entries.removeAll { (_, c) ->
                shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() }
            }
            val finished = stack.firstOrNull { it.get() !== main && it.get().isFinishing }
            if (finished != null) {
                val wasTop = finished === stack.last()
                stack.remove(finished)
                if (wasTop) finished.pause().stop()
                finished.destroy()
                if (wasTop) stack.last().restart().resume()
                again = true
            }
        }
        report()
    }

    private fun launch(intent: Intent) {
        val name = intent.component?.className
        val cls = runCatching { Class.forName(name ?: "") }.getOrNull()
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            opened += intent
            out?.invoke("opens ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}".trim())
            return
        }
        @Suppress("UNCHECKED_CAST")
        val activityClass = cls as Class<out Activity>
        val below = stack.lastOrNull()
        val existing = stack.lastOrNull { it.get().javaClass == activityClass }
        if (existing != null && intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
            // Brought back to the front: what was above it goes behind it.
            if (existing !== below) {
                below?.pause()
                stack.remove(existing); stack += existing
                existing.restart().resume()
                below?.stop()
                out?.invoke("front ${activityClass.simpleName}")
            }
            return
        }
        below?.pause()
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        below?.stop()
        stack += controller
        out?.invoke("activity ${activityClass.simpleName}")
    }

    private fun startCommand(intent: Intent) {
        val name = intent.component?.className ?: return
        val controller = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun report() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val active = shadowOf(manager).activeNotifications
        for (id in posted.keys - active.map { it.id }.toSet()) {
            posted.remove(id); notifications.remove(id)
            out?.invoke("notification $id removed")
        }
        for (bar in active) {
            val n = bar.notification
            val e = n.extras
            val text = listOf(
                e.getCharSequence(Notification.EXTRA_TITLE),
                e.getCharSequence(Notification.EXTRA_TEXT),
                e.getCharSequence(Notification.EXTRA_SUB_TEXT),
                e.getCharSequence(Notification.EXTRA_SUMMARY_TEXT),
                e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString(" | "),
                if (e.containsKey(Notification.EXTRA_PROGRESS_MAX))
                    "progress ${e.getInt(Notification.EXTRA_PROGRESS)}/${e.getInt(Notification.EXTRA_PROGRESS_MAX)}" +
                        if (e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) " indeterminate" else ""
                else null,
                n.actions?.joinToString(", ", "actions: ") { it.title },
            ).filterNotNull().joinToString(" · ")
            notifications[bar.id] = n
            if (posted.put(bar.id, text) != text) out?.invoke("notification ${bar.id}: $text")
        }
    }

    companion object {
        val CHANNELS = listOf("imovie/native_player", "imovie/app_update")

        /** A silent 16 kHz 16-bit mono WAV: 32 000 bytes a second after a 44-byte header. */
        fun silentWav(seconds: Int): ByteArray {
            val data = seconds * 32000
            return java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data).array()
        }

        @Suppress("UNCHECKED_CAST")
        fun bundleOf(values: Map<String, Any?>): Bundle = Bundle().apply {
            for ((key, value) in values) when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Double -> putDouble(key, value)
                is Boolean -> putBoolean(key, value)
                is List<*> -> putStringArrayList(key, ArrayList(value.map { it.toString() }))
                null -> putString(key, null)
                else -> putString(key, value.toString())
            }
        }
    }
}
