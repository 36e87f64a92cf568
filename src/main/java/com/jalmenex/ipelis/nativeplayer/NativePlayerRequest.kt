package com.jalmenex.ipelis.nativeplayer

import java.io.Serializable

/**
 * Immutable description of a single native playback session.
 *
 * The class is a pure value: the only logic it owns is validating a raw map (in [fromMap]) and
 * turning it back into a map (in [toMap]).
 *
 * [fromMap] accepts `Map<*, *>` and reads nested values as `List<*>`/`Map<*, *>` because the
 * incoming collections are untyped.
 */
data class NativePlayerRequest(
    val title: String,
    val subtitle: String?,
    val uri: String,
    val headers: Map<String, String>,
    val formatHint: String?,
    val startPositionMs: Long,
    val skipSsl: Boolean,
    val buffer: Buffer,
    val subtitles: List<Subtitle>,
    val accent: List<Int>,
    val hasSources: Boolean,
    val hasEpisodes: Boolean,
    val hasPreviousEpisode: Boolean = false,
    val hasNextEpisode: Boolean = false,
    val sources: List<String> = emptyList(),
    val currentSource: Int = -1,
    val managed: Boolean = false,
    val subtitleSizeSp: Float? = null,
    val subtitleColor: Int? = null,
    val translateLanguages: List<String> = emptyList(),
    /** Whether [uri] is played as a torrent. */
    val torrent: Boolean = false,
    /** When [torrent], whether it holds several files. */
    val hasTorrentFiles: Boolean = false,
    /** Artwork URL; only kept when it starts with `http`. */
    val artwork: String? = null,
    /** Keep playing with the app in the background. */
    val background: Boolean = false,
    /** DRM license endpoint used to decrypt [uri]; null when the stream is clear. */
    val drmLicenseUrl: String? = null,
    val drmHeaders: Map<String, String> = emptyMap(),
    /** Initial video scaling, `fit` by default. */
    val scale: String = "fit",
    /** Audio gain capped at [MAX_VOLUME_BOOST]. */
    val volumeBoost: Float = 1f,
    /** Audio languages to favor, highest priority first. */
    val preferredAudioLanguages: List<String> = emptyList(),
    /** Whether the audio language chosen by the user is remembered. */
    val rememberAudio: Boolean = false,
    /** Let an embedded subtitle track be selected as a regular subtitle choice. */
    val embeddedSubtitles: Boolean = true,
    /** Adopt an already-playing session instead of loading [uri]. */
    val adopt: Boolean = false
) : Serializable {

    /**
     * Values are stored as given; nothing here checks that minBufferMs does not exceed
     * maxBufferMs.
     */
    data class Buffer(
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForPlaybackAfterRebufferMs: Int,
        val maxBufferBytes: Int,
    ) : Serializable

    data class Subtitle(
        val uri: String,
        val language: String?,
        val label: String?,
        val mimeType: String?,
        val selectedByDefault: Boolean = false,
    ) : Serializable

    /**
     * Keys match those read by fromMap, including "subtitleSize" for subtitleSizeSp. Floats are
     * widened to Double, and headers, sources and language lists are copied into fresh
     * HashMap/ArrayList instances, so feeding the result back to fromMap reproduces this request.
     */
    fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "title" to title,
            "subtitle" to subtitle,
            "uri" to uri,
            "headers" to HashMap(headers),
            "formatHint" to formatHint,
            "startPositionMs" to startPositionMs,
            "skipSsl" to skipSsl,
            "buffer" to hashMapOf(
                "minBufferMs" to buffer.minBufferMs,
                "maxBufferMs" to buffer.maxBufferMs,
                "bufferForPlaybackMs" to buffer.bufferForPlaybackMs,
                "bufferForPlaybackAfterRebufferMs" to buffer.bufferForPlaybackAfterRebufferMs,
                "maxBufferBytes" to buffer.maxBufferBytes,
            ),
            "subtitles" to subtitles.map {
                // Each subtitle becomes its own map with the same keys fromMap reads per entry.
                hashMapOf(
                    "uri" to it.uri,
                    "language" to it.language,
                    "label" to it.label,
                    "mimeType" to it.mimeType,
                    "selectedByDefault" to it.selectedByDefault,
                )
            },
            "accent" to accent,
            "hasSources" to hasSources,
            "hasEpisodes" to hasEpisodes,
            "hasPreviousEpisode" to hasPreviousEpisode,
            "hasNextEpisode" to hasNextEpisode,
            "sources" to ArrayList(sources),
            "currentSource" to currentSource,
            "managed" to managed,
            "subtitleSize" to subtitleSizeSp?.toDouble(),
            "subtitleColor" to subtitleColor,
            "translateLanguages" to ArrayList(translateLanguages),
            "torrent" to torrent,
            "hasTorrentFiles" to hasTorrentFiles,
            "artwork" to artwork,
            "background" to background,
            "drmLicenseUrl" to drmLicenseUrl,
            "drmHeaders" to HashMap(drmHeaders),
            "scale" to scale,
            "volumeBoost" to volumeBoost.toDouble(),
            "preferredAudioLanguages" to ArrayList(preferredAudioLanguages),
            "rememberAudio" to rememberAudio,
            "embeddedSubtitles" to embeddedSubtitles,
            "adopt" to adopt,
        )
    }

    companion object {
        // Buffer defaults used when the map omits a value.
        const val DEFAULT_MIN_BUFFER_MS = 25_000
        const val DEFAULT_MAX_BUFFER_MS = 60_000
        const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1_500
        const val DEFAULT_BUFFER_FOR_REBUFFER_MS = 4_000
        /**
         * 128 * 1024 * 1024 = 134,217,728 bytes, which fits in an Int.
         */
        const val DEFAULT_MAX_BUFFER_BYTES = 128 * 1024 * 1024

        /**
         * volumeBoost is clamped to 1..MAX_VOLUME_BOOST, so 0.5 becomes 1f and 9 becomes 4f. NaN
         * or infinite input falls back to 1f.
         */
        const val MAX_VOLUME_BOOST = 4f

        /** Default accent colors packed as ARGB ints. */
        val DEFAULT_ACCENT = listOf(-904341, -30116)

        /** Reads [value] as an [Int], tolerating numbers of any type; [default] otherwise. */
        private fun intOrDefault(value: Any?, default: Int): Int {
            // Number.toInt truncates rather than rounds, so a Double 1500.9 becomes 1500. Any
            // non-number, including a numeric String, takes the default.
            return (value as? Number)?.toInt() ?: default
        }

        /**
         * Parses a raw argument map into a [NativePlayerRequest].
         *
         * Returns null only when the required `uri` is absent; every other field falls back to a
         * default, so a present `uri` is the single validation rule.
         */
        fun fromMap(map: Map<*, *>): NativePlayerRequest? {
            // Each buffer key falls back on its own, so a map with only maxBufferMs keeps the
            // other four defaults. A non-map value uses all defaults.
            val buffer = map["buffer"] as? Map<*, *>

            // Header entries whose key or value is not a String are skipped rather than converted.
            val headers = map["headers"] as? Map<*, *>

            val subtitles = map["subtitles"] as? List<*>

            // After non-numbers are dropped, at least two colors must remain; otherwise the whole
            // list is replaced by DEFAULT_ACCENT.
            val accentList = map["accent"] as? List<*>

            // Unusable values fall back instead of failing. A negative startPositionMs becomes 0,
            // formatHint is lowercased, and artwork and drmLicenseUrl are dropped unless they
            // start with "http". Sources map null entries to "" rather than dropping them, so the
            // list keeps one entry per input and indexes still line up with currentSource.
            return NativePlayerRequest(
                title = map["title"] as? String ?: "",
                subtitle = map["subtitle"] as? String,
                uri = map["uri"] as? String ?: run {
                    // This `return` sits in an inline `run`, so it leaves fromMap itself; a
                    // missing or non-String `uri` yields null before any request is built.
                    Logger.log("uri is required")
                    return null
                },
                formatHint = (map["formatHint"] as? String)?.lowercase(),
                startPositionMs = (map["startPositionMs"] as? Number)?.toLong()
                    ?.takeIf { it >= 0 } ?: 0L,
                skipSsl = map["skipSsl"] as? Boolean ?: false,
                buffer = Buffer(
                    minBufferMs = intOrDefault(
                        buffer?.get("minBufferMs"),
                        DEFAULT_MIN_BUFFER_MS
                    ),
                    maxBufferMs = intOrDefault(
                        buffer?.get("maxBufferMs"),
                        DEFAULT_MAX_BUFFER_MS
                    ),
                    bufferForPlaybackMs = intOrDefault(
                        buffer?.get("bufferForPlaybackMs"),
                        DEFAULT_BUFFER_FOR_PLAYBACK_MS
                    ),
                    bufferForPlaybackAfterRebufferMs = intOrDefault(
                        buffer?.get("bufferForPlaybackAfterRebufferMs"),
                        DEFAULT_BUFFER_FOR_REBUFFER_MS
                    ),
                    maxBufferBytes = intOrDefault(
                        buffer?.get("maxBufferBytes"),
                        DEFAULT_MAX_BUFFER_BYTES
                    ),
                ),
                subtitles = subtitles?.mapNotNull { entry ->
                    val item = entry as? Map<*, *>
                    // A subtitle entry is dropped when it is not a map or lacks a String uri; the
                    // other fields are optional.
                    val url = item?.get("uri") as? String
                    if (item == null || url == null) {
                        null
                    } else {
                        Subtitle(
                            uri = url,
                            language = item["language"] as? String,
                            label = item["label"] as? String,
                            mimeType = item["mimeType"] as? String,
                            selectedByDefault = item["selectedByDefault"] as? Boolean ?: false,
                        )
                    }
                } ?: emptyList(),
                headers = headers?.entries?.mapNotNull { (k, v) ->
                    (k as? String)?.let { key -> (v as? String)?.let { value -> key to value } }
                }?.toMap() ?: emptyMap(),
                accent = accentList?.mapNotNull { (it as? Number)?.toInt() }
                    ?.takeIf { it.size >= 2 } ?: DEFAULT_ACCENT,
                hasSources = map["hasSources"] as? Boolean ?: false,
                hasEpisodes = map["hasEpisodes"] as? Boolean ?: false,
                hasPreviousEpisode = map["hasPreviousEpisode"] as? Boolean ?: false,
                hasNextEpisode = map["hasNextEpisode"] as? Boolean ?: false,
                sources = (map["sources"] as? List<*>)
                    ?.map { it?.toString() ?: "" } ?: emptyList(),
                currentSource = (map["currentSource"] as? Number)?.toInt() ?: -1,
                managed = map["managed"] as? Boolean ?: false,
                subtitleSizeSp = (map["subtitleSize"] as? Number)?.toFloat(),
                subtitleColor = (map["subtitleColor"] as? Number)?.toInt(),
                translateLanguages = (map["translateLanguages"] as? List<*>)
                    ?.mapNotNull { it as? String } ?: emptyList(),
                torrent = map["torrent"] as? Boolean ?: false,
                hasTorrentFiles = map["hasTorrentFiles"] as? Boolean ?: false,
                artwork = (map["artwork"] as? String)?.takeIf { it.startsWith("http") },
                background = map["background"] as? Boolean ?: false,
                drmLicenseUrl = (map["drmLicenseUrl"] as? String)?.takeIf { it.startsWith("http") },
                drmHeaders = (map["drmHeaders"] as? Map<*, *>)?.entries
                    ?.mapNotNull { (k, v) ->
                        (k as? String)?.let { key -> (v as? String)?.let { value -> key to value } }
                    }?.toMap() ?: emptyMap(),
                scale = map["scale"] as? String ?: "fit",
                volumeBoost = (map["volumeBoost"] as? Number)?.toFloat()
                    ?.takeIf { it.isFinite() }?.coerceIn(1f, MAX_VOLUME_BOOST) ?: 1f,
                preferredAudioLanguages = (map["preferredAudioLanguages"] as? List<*>)
                    ?.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }
                    ?: emptyList(),
                rememberAudio = map["rememberAudio"] as? Boolean ?: false,
                embeddedSubtitles = map["embeddedSubtitles"] as? Boolean ?: true,
                adopt = map["adopt"] as? Boolean ?: false,
            )
        }
    }
}
