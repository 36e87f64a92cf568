package com.vungle.ads.internal.ilrd.provider

import org.json.JSONObject

/** Maps a key of [json] to its value there, for ExtraJsonBuilder. */
internal class JsonEntryMapper(private val json: JSONObject) : (String) -> Any? {
    override fun invoke(key: String): Any? = json.opt(key)
}
