/*
 * Bridges a Flutter method channel to the native video player. `register` installs a handler that
 * routes each incoming call by method name, either to whatever `NativePlayback.current()` returns
 * or to `NativePlayerMini` for the floating window's state. When no playback exists, "open" parks
 * the request in `pendingRequest` and starts `NativePlayerActivity`, which collects it through
 * `takePendingRequest`. Events flow back through `emit`, which posts to the main looper so
 * `invokeMethod` runs on the UI thread. `register` must run first, because until then `channel` is
 * null and `sendEvent` drops every event.
 */
package com.jalmenex.ipelis.nativeplayer

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Native playback channel: calls from Flutter are dispatched to the current
 * [NativePlayback] when there is one, and events go back to Flutter through
 * [emit].
 */
internal object NativePlayerBus {
    private const val TAG = "NativePlayer"
    private const val CHANNEL = "imovie/native_player"

    /**
     * Null until `register` runs; each later `register` call replaces it with a new channel.
     */
    private var channel: MethodChannel? = null
    /**
     * Invoked only by "open" to get an Activity to start the player from.
     */
    private var host: HostActivityProvider? = null
    /**
     * Bound to the main looper, so `emit` may be called from any thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Request parked until the player activity takes it. */
    @Volatile
    var pendingRequest: NativePlayerRequest? = null
        private set

    /**
     * Returns the parked request and clears it, so it is consumed once; a second call returns null
     * unless "open" has parked another request.
     */
    fun takePendingRequest(): NativePlayerRequest? = pendingRequest.also { pendingRequest = null }

    fun register(messenger: BinaryMessenger, host: HostActivityProvider) {
        this.host = host
        val ch = MethodChannel(messenger, CHANNEL)
        ch.setMethodCallHandler { call, result -> dispatchCall(call, result) }
        channel = ch
    }

    /** Sends an event to Flutter on the main thread. */
    fun emit(type: String, data: Map<String, Any?> = emptyMap()) {
        // Copies into a new map, so the caller's map is not mutated; a "type" key in `data` is
        // overwritten, e.g. emit("state", mapOf("type" to "x", "ms" to 5)) sends {type=state,
        // ms=5}.
        val args = HashMap<String, Any?>(data)
        args["type"] = type
        main.post { sendEvent(args) }
    }

    private fun sendEvent(args: HashMap<String, Any?>) {
        channel?.invokeMethod("event", args)
    }

    private fun dispatchCall(call: MethodCall, result: MethodChannel.Result) {
        // Non-map arguments become an empty map, so every lookup below yields null and its default
        // applies; "load" and "open" cast `call.arguments` directly instead, so a non-map there
        // throws and is reported as native_player_error.
        val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
        try {
            when (call.method) {
                "load" -> {
                    // A null from `fromMap` makes `error` throw IllegalStateException, which the
                    // catch turns into native_player_error with message "uri is required".
                    val request = NativePlayerRequest.fromMap(call.arguments as Map<*, *>) ?: error("uri is required")
                    val playback = NativePlayback.current()
                    if (playback == null) {
                        // "load" never opens the player; the early return keeps the shared success
                        // below from replying a second time.
                        result.error("not_open", "The native player is not open", null)
                        return
                    }
                    playback.load(request)
                    playback.bringToFront()
                }

                "open" -> {
                    val request = NativePlayerRequest.fromMap(call.arguments as Map<*, *>) ?: error("uri is required")
                    // An open player is reused with the new request instead of starting a second
                    // activity.
                    val existing = NativePlayback.current()
                    if (existing != null) {
                        existing.load(request)
                        existing.bringToFront()
                    } else {
                        val activity = host?.invoke()
                            ?: return result.error("no_activity", "No Activity to start from", null)
                        // Parked before `startActivity` so the new activity can take it when it
                        // starts.
                        pendingRequest = request
                        val intent = Intent(activity, NativePlayerActivity::class.java)
                        // Except on TV devices the player starts in a task of its own.
                        if (!activity.packageManager
                                .hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                        ) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                    }
                }

                "addSubtitle" -> {
                    val playback = NativePlayback.current()
                    val label = args["label"] as? String ?: "Traducido"
                    val uri = args["uri"] as? String
                    // A uri selects a subtitle file; otherwise the inline content (empty if
                    // absent) is used with an optional language. With no playback nothing happens,
                    // yet success is still sent.
                    if (uri != null) {
                        playback?.addSubtitleFile(label, uri)
                    } else {
                        playback?.addTranslatedSubtitle(
                            label,
                            args["language"] as? String,
                            args["content"] as? String ?: "",
                        )
                    }
                }

                "retry" -> NativePlayback.current()?.retryAfterError()

                "minimize" -> {
                    // Replies with `minimize`'s Boolean, or false without a playback, then returns
                    // so the shared success is not sent too.
                    result.success(NativePlayback.current()?.minimize() ?: false)
                    return
                }

                "expand" -> NativePlayback.current()?.expand()

                "close" -> NativePlayback.current()?.close()

                "resume" -> {
                    val playback = NativePlayback.current()
                    val screen = playback?.screen
                    if (screen != null) screen.resumeFromAside()
                    else if (playback != null) {
                        // No screen to resume: bring the player back and keep playing.
                        playback.bringToFront()
                        playback.player?.play()
                    }
                }

                "adShowing" -> {
                    // The raw arguments are the flag itself; anything but Boolean true counts as
                    // false.
                    NativePlayerMini.setAdShowing(call.arguments == true)
                    result.success(null)
                    return
                }

                "miniLayout" -> {
                    // Non-numbers are dropped before the size check, so [0, 0, 100, 50] gives
                    // Area(0f, 0f, 100f, 50f), while [1, 2, "x", 4] keeps three numbers and is
                    // skipped, as is any entry that is not a list.
                    val areas = ((args["keepClear"] as? List<*>) ?: emptyList<Any>())
                        .mapNotNull { entry ->
                            val r = (entry as? List<*>)
                                ?.mapNotNull { (it as? Number)?.toFloat() }
                                ?: return@mapNotNull null
                            if (r.size != 4) return@mapNotNull null
                            NativePlayerMiniLayout.Area(r[0], r[1], r[2], r[3])
                        }
                    NativePlayerMini.setObstacles(
                        areas, (args["bottomInset"] as? Number)?.toFloat())
                    result.success(null)
                    return
                }

                "isMini" -> {
                    result.success(NativePlayerMini.isShowing)
                    return
                }

                "status" -> {
                    val playback = NativePlayback.current()
                    if (playback != null) {
                        val phase = args["phase"] as? String ?: "none"
                        val message = args["message"] as? String
                        val detail = args["detail"] as? String
                        playback.showStatus(phase, message, detail)
                    }
                    result.success(null)
                    return
                }

                "front" -> NativePlayback.current()?.bringToFront()

                "renew" -> {
                    val uri = args["uri"] as? String
                    // Keys and values are stringified, so a null header value becomes the text
                    // "null".
                    val headers = (args["headers"] as? Map<*, *>)?.mapKeys { it.key.toString() }
                        ?.mapValues { it.value.toString() }
                    val current = NativePlayback.current()
                    // Replies with the result of `renewSource`, or "failed" when there is no
                    // playback or no uri.
                    result.success(
                        if (current != null && uri != null) current.renewSource(uri, headers.orEmpty())
                        else "failed"
                    )
                    return
                }

                "isSupported" -> {
                    result.success(true)
                    return
                }

                "torrentStats" -> {
                    val playback = NativePlayback.current()
                    if (playback != null) {
                        // A missing or non-numeric argument reads as 0, and a fractional value is
                        // truncated, e.g. 3.9 gives 3; the later toInt keeps only the low 32 bits
                        // of a larger Long.
                        fun longArg(key: String): Long = (args[key] as? Number)?.toLong() ?: 0L
                        playback.setTorrentStats(
                            longArg("seeders").toInt(),
                            longArg("leechers").toInt(),
                            longArg("known").toInt(),
                            longArg("speedBytes"),
                            longArg("fileBytes"),
                            longArg("totalBytes"),
                        )
                    }
                    result.success(null)
                    return
                }

                "episodeSteps" -> {
                    val playback = NativePlayback.current()
                    if (playback != null) {
                        // Only Boolean true sets a flag; null or the string "true" yields false.
                        val hasPrev = args["hasPrevious"] == true
                        val hasNext = args["hasNext"] == true
                        playback.setEpisodeSteps(hasPrev, hasNext)
                    }
                    result.success(null)
                    return
                }

                "showApp" -> {
                    val playback = NativePlayback.current()
                    if (playback != null) {
                        playback.screen?.showApp()
                    }
                    result.success(null)
                    return
                }

                "message" -> {
                    val playback = NativePlayback.current()
                    if (playback != null) {
                        val text = args["text"] as? String
                        // A missing text shows as an empty message.
                        playback.showMessage(text ?: "")
                    }
                    result.success(null)
                    return
                }

                else -> {
                    // Unknown methods report not-implemented and skip the shared success.
                    result.notImplemented()
                    return
                }
            }
            // Shared reply for the branches that fall through; every branch that replies itself
            // returns first, so each call is answered once.
            result.success(null)
        } catch (e: Exception) {
            Log.w(TAG, "native player call failed: ${call.method}", e)
            // The error message may be null when the exception has none.
            result.error("native_player_error", e.message, null)
        }
    }

    /** Puts the player back in front when its screen asked for it. */
    fun onAppResumed() {
        val playback = NativePlayback.current()
        // Nothing happens without a playback or without a screen.
        val screen = playback?.screen ?: return
        // The screen's `wantsFront` flag decides whether an app resume pulls the player forward.
        if (!screen.wantsFront) return
        screen.bringToFront()
    }
}
