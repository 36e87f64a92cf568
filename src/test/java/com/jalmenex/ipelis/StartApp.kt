package com.jalmenex.ipelis

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): starts the app under Robolectric and plays the Dart side from a file
 * of calls, one JSON object a line (-Dcalls=FILE, default examples/start.jsonl):
 *   {"channel": "imovie/native_player", "method": "open", "arguments": {...}}
 *   {"service": "com.jalmenex.best_player5.WebDownloadService", "action": null, "extras": {...}}
 *   {"wait": 2000}
 * and prints each reply, each event sent back to Dart and each notification posted.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = AppHost { println(it) }
        val file = File(System.getProperty("calls") ?: "examples/start.jsonl")
        for (line in file.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val step = JSONObject(line)
            when {
                step.has("channel") -> host.call(
                    step.getString("channel"), step.getString("method"), plain(step.opt("arguments")),
                )
                step.has("service") -> host.startService(
                    step.getString("service"),
                    step.optString("action").takeIf { step.has("action") && !step.isNull("action") },
                    plain(step.optJSONObject("extras") ?: JSONObject()) as Map<String, Any?>,
                )
                step.has("wait") -> host.waitMs(step.getLong("wait"))
                else -> println("skipped: $line")
            }
        }
    }

    /** JSON values as the Dart codec hands them to the app: maps, lists, numbers, strings. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
