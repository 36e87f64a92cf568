package com.vungle.ads.internal.ilrd.provider

import org.json.JSONObject

/**
 * Builds an ILRD event's extra JSON: every key not in the skip set, with the value the mapper gives
 * for it (a null value is kept as JSON null).
 */
internal object ExtraJsonBuilder {
    fun build(keys: Iterable<String>, skip: Set<String>, mapper: (String) -> Any?): String {
        val extra = JSONObject()
        for (key in keys) {
            if (key in skip) continue
            extra.put(key, mapper(key) ?: JSONObject.NULL)
        }
        return extra.toString()
    }
}
