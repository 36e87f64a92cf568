/*
 * Builds the ordered list of preferred audio languages, deduplicated without regard to case, and
 * puts a remembered choice first when remembering is on.
 */
package com.jalmenex.ipelis.nativeplayer

object NativePlayerAudioPreference {
    fun languages(requested: List<String>, remembered: String?, remember: Boolean): List<String> {
        val out = mutableListOf<String>()
        if (remember && remembered != null) {
            remembered.trim().takeIf { usable(it) }?.let(out::add)
        }

        requested.forEach { raw ->
            val language = raw.trim()
            if (usable(language) && out.none { it.equals(language, ignoreCase = true) }) out += language
        }
        return out
    }

    fun shouldRemember(language: String?, remember: Boolean): Boolean =
        remember && language != null && usable(language.trim())

    /**
     * Blank strings and the "und" code are rejected everywhere, including the remembered value.
     */
    private fun usable(language: String): Boolean =
        language.isNotEmpty() && !language.equals("und", ignoreCase = true)
}
