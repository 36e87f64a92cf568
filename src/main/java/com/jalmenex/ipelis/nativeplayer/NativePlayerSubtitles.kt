package com.jalmenex.ipelis.nativeplayer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.util.TypedValue

import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

import kotlin.math.abs
import kotlin.math.roundToLong

import okhttp3.Request

/**
 * Loads, parses and renders subtitle tracks on a [SubtitleView]. Formats that exo renders
 * itself (everything [handles] rejects) are left to it.
 *
 * ---------- add track ----------
 *
 * An external track only stores its uri; it is downloaded, converted and parsed when
 * [select] picks it.
 *
 * ---------- select ----------
 *
 * One background thread downloads, unzips when needed, converts to SRT via
 * [NativePlayerSubtitleFormats] and parses. The parsed [Track.cues] are kept, so a reselect
 * is instant.
 *
 * ---------- overlay + sync ----------
 *
 * [update] finds the cue for the playback position with a binary search over [Track.cues]
 * and only touches the view when the cue changes. [setOffset]/[adjustOffset] shift the whole
 * track, [setSync] also scales the clock, and [setVideoFrameRate] re-times MicroDVD tracks
 * (that format counts frames, not time).
 */
class NativePlayerSubtitles(
    private val context: Context,
    private var view: SubtitleView?,
    private val main: Handler,
) {
    /**
     * One thread, so downloads run one at a time in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    val tracks = ArrayList<Track>()

    /** The track being rendered, if any. */
    var active: Track? = null
        private set

    var offsetMs = 0L
        private set
    var scale = 1.0
        private set
    private var frameRate = NativePlayerSubtitleFormats.DEFAULT_FPS

    var sizeSp = DEFAULT_SIZE_SP
        private set
    var color = DEFAULT_COLOR
        private set

    /** Index of the rendered cue, -1 for none; [NOTHING] makes the next [update] redraw. */
    private var shown = NOTHING

    /** Bumped on every selection and reset so stale background loads are dropped. */
    private var loadToken = 0

    private var headers: Map<String, String> = emptyMap()
    private var skipSsl = false

    init {
        attachView(view)
    }

    // ---- add track ----

    /** Adds an external track without fetching it; it is downloaded when selected. */
    fun addExternal(label: String, uri: String): Track {
        // sourceIndex -1 marks a track not taken from the request.
        val track = Track(label, language = null, uri = uri, sourceIndex = -1, selectedByDefault = false)
        tracks += track
        return track
    }

    /** Adds a subtitle already in text form and shows it; null when it has no cues. */
    fun addText(label: String, language: String?, content: String): Track? {
        val track = Track(label, language, uri = null, sourceIndex = -1, selectedByDefault = false)
        val srt = readable(content, track, frameRate)
        // Without cues the track is not added to tracks.
        val cues = parse(srt).takeIf { it.isNotEmpty() } ?: return null
        track.cues = cues
        track.raw = srt
        tracks += track
        // Bumped so a download still in flight does not replace this track once it lands.
        loadToken++
        show(track)
        return track
    }

    // ---- fetch ----

    /**
     * Downloads, cleans and parses [track]; [done] lands on the main thread (true = usable).
     * An already-parsed track applies synchronously — reselecting mid-movie is instant.
     * A null [track] clears the subtitles.
     */
    fun select(track: Track?, done: (Boolean) -> Unit = {}) {
        // Incremented even for clearing or cached tracks, so a download still running for an
        // earlier pick is dropped when it lands.
        val ticket = ++loadToken
        if (track == null) {
            active = null
            shown = NOTHING
            view?.setCues(emptyList())
            done(true)
            return
        }
        if (track.cues != null) {
            show(track)
            done(true)
            return
        }
        io.execute {
            // The rate is captured at start; if setVideoFrameRate changes it meanwhile, the result
            // is re-timed before use.
            val fps = frameRate
            val srt = runCatching { download(track.uri ?: return@execute) }
                .mapCatching { bytes -> readable(decode(bytes), track, fps) }
                .getOrNull()
            // A parse crash counts as a failed load.
            val cues = srt?.let { runCatching { parse(it) }.getOrNull() }
            main.post {
                // Dropped when a later select, addText, reset or release bumped the token.
                if (ticket != loadToken) return@post // another pick, or a reset, won
                if (cues.isNullOrEmpty()) {
                    done(false)
                } else {
                    track.raw = srt
                    track.cues = cues
                    // track.frames was set by readable on the background thread; the field is
                    // volatile so it is seen here.
                    if (fps != frameRate) retime(track) // the frame rate changed during the download
                    show(track)
                    done(true)
                }
            }
        }
    }

    /**
     * The converted text of [track], from anywhere it came: retained [Track.raw] at once, else
     * the uri downloaded in the background, else null.
     */
    fun rawText(track: Track, done: (String?) -> Unit) {
        // Retained text calls done synchronously, before rawText returns.
        track.raw?.let { return done(it) }
        val uri = track.uri ?: return done(null)
        io.execute {
            val fps = frameRate
            val srt = runCatching { download(uri) }
                .mapCatching { bytes -> readable(decode(bytes), track, fps) }
                .getOrNull()
            main.post {
                // Unlike select, this is not checked against loadToken.
                srt?.let { track.raw = it }
                done(srt)
            }
        }
    }

    /**
     * Does not touch the view; the next update draws the cue.
     */
    private fun show(track: Track) {
        active = track
        shown = NOTHING
    }

    // ---- overlay + sync ----

    /**
     * Point the overlay at [view] (null detaches). When the surface is recreated the new view
     * starts empty — re-apply the style and let the next [update] repaint the current cue.
     */
    fun attachView(view: SubtitleView?) {
        this.view = view
        if (view == null) return
        view.setApplyEmbeddedStyles(true)
        applyStyle()
        // The new view starts empty, so the next update must redraw.
        shown = NOTHING
    }

    /** Size + color from the controls. */
    fun setSize(sp: Float) {
        sizeSp = sp.coerceIn(MIN_SIZE_SP, MAX_SIZE_SP)
        applyStyle()
    }

    fun setColor(argb: Int) {
        color = argb
        applyStyle()
    }

    private fun applyStyle() {
        val view = view ?: return
        // Color on transparent, outlined in black to keep it legible over the video.
        view.setStyle(
            CaptionStyleCompat(
                color,
                /* backgroundColor = */ Color.TRANSPARENT,
                /* windowColor = */ Color.TRANSPARENT,
                /* edgeType = */ CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                /* edgeColor = */ Color.BLACK,
                /* typeface = */ null,
            )
        )
        // A fixed size in sp replaces the view's own caption scaling.
        view.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    /** Sets the uniform offset (positive = subtitles appear later) and resets the scale. */
    fun setOffset(ms: Long) = setSync(ms, 1.0)

    /** Makes the next [update] redraw even when the cue did not change. */
    fun forceRefresh() {
        shown = NOTHING
    }

    /** Moves the offset by [deltaMs] (positive = later), keeping the scale. */
    fun adjustOffset(deltaMs: Long) {
        // Clamped to plus or minus 1800000 ms.
        offsetMs = (offsetMs + deltaMs).coerceIn(-MAX_OFFSET_MS, MAX_OFFSET_MS)
        shown = NOTHING
    }

    fun resetOffset() = setOffset(0)

    /**
     * Shows the active track's cue for [positionMs], with offset and scale compensated.
     * Re-renders only when the cue index changes.
     *
     * The scan goes BACK from the last cue that already started, so overlapping cues resolve
     * to the newest one that is still running.
     */
    fun update(positionMs: Long) {
        val track = active ?: return
        val cues = track.cues ?: return
        // Playback position mapped back to subtitle time, the inverse of syncFromAnchors. With
        // offset 2000 and scale 1.0, position 10000 gives 8000, so a cue starting at 8000 appears
        // 2 s late; with offset 0 and scale 1.04, position 10400 gives 10000.
        val at = ((positionMs - offsetMs) / scale).toLong()

        // Binary search for the last cue whose start is at or before the mapped time; this relies
        // on parse returning cues sorted by start. It stays -1 before the first cue.
        var lo = 0
        var hi = cues.size - 1
        var last = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (cues[mid].startMs <= at) {
                last = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }

        // Newest-first over at most three cues, so at equal start times the cue that is still running wins.
        var show = -1
        // Only the last three started cues are checked, so an earlier cue still running behind
        // them is not shown.
        for (i in last downTo maxOf(0, last - 2)) {
            if (at < cues[i].endMs) {
                show = i
                break
            }
        }
        // Equal index means the view already shows this cue; NOTHING never equals a real index or
        // -1, so it always forces a redraw.
        if (show == shown) return

        // Returns before storing the index, so with no view attached the cue is drawn once a view
        // is attached.
        val view = view ?: return
        shown = show
        val text = if (show < 0) {
            emptyList()
        } else {
            listOf(Cue.Builder().setText(cues[show].text).build())
        }
        view.setCues(text)
    }

    // ---- reset ----

    /**
     * Rebuilds the tracks [request] describes for a new load and clears what was shown.
     * The style is read from [request] only when [firstStyle] is true.
     */
    fun reset(request: NativePlayerRequest, firstStyle: Boolean) {
        loadToken++ // Downloads from the previous movie must not land in this one.
        active = null
        shown = NOTHING
        view?.setCues(emptyList())

        headers = request.headers
        skipSsl = request.skipSsl
        // Back to the default rate until setVideoFrameRate reports the video's.
        frameRate = NativePlayerSubtitleFormats.DEFAULT_FPS

        tracks.clear()

        if (firstStyle) {
            // The request size is clamped like setSize.
            request.subtitleSizeSp?.let { this.sizeSp = it.toFloat().coerceIn(MIN_SIZE_SP, MAX_SIZE_SP) }
            request.subtitleColor?.let { this.color = it.toInt() }
            applyStyle()
        }
        request.subtitles.forEachIndexed { i, source ->
            if (!handles(source.uri)) return@forEachIndexed // exo renders it
            val label = source.label?.ifBlank { null }
                ?: source.language?.ifBlank { null }
                ?: "Subtítulo ${tracks.size + 1}"
            tracks.add(
                Track(
                    label = label,
                    language = source.language,
                    uri = source.uri,
                    sourceIndex = i,
                    selectedByDefault = source.selectedByDefault,
                )
            )
        }
    }

    fun release() {
        // Bumping the token drops any result already posted to the main thread.
        loadToken++
        io.shutdownNow()
    }

    /** Clock refit with the video's frame rate. Only microdvd backed tracks vary. */
    fun setVideoFrameRate(fps: Float) {
        // Rates that snapFps rejects are ignored.
        val snapped = NativePlayerSubtitleFormats.snapFps(fps.toDouble()) ?: return
        if (snapped == frameRate) return
        frameRate = snapped
        for (track in tracks) {
            // Unloaded tracks get the new rate when they load; retime skips tracks without
            // MicroDVD frames.
            if (track.cues != null) retime(track)
        }
        shown = NOTHING
    }

    /** Sets offset and clock scale at once (see [syncFromAnchors]); the offset is clamped. */
    fun setSync(offsetMs: Long, scale: Double) {
        this.offsetMs = offsetMs.coerceIn(-MAX_OFFSET_MS, MAX_OFFSET_MS)
        // The scale is not range-checked here; syncFromAnchors keeps it within
        // MIN_SCALE..MAX_SCALE.
        this.scale = scale
        shown = NOTHING
    }

    // ---- download ----

    private fun download(uri: String): ByteArray {
        val scheme = Uri.parse(uri).scheme?.lowercase()

        if (scheme != "http" && scheme != "https") {
            // Non-HTTP schemes (content://, file://) go through the content resolver.
            val bytes = context.contentResolver.openInputStream(Uri.parse(uri))
                ?.use { it.readBytes() }
                ?: error("cannot open $uri")
            return unzipIfNeeded(bytes)
        }

        val request = Request.Builder().url(uri).apply {
            // Headers from the last reset are sent with every subtitle request.
            for ((name, value) in headers) header(name, value)
        }.build()

        val bytes = NativePlayerSource.subtitleClient(skipSsl).newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            response.body?.bytes() ?: error("empty body")
        }
        return unzipIfNeeded(bytes)
    }

    /**
     * Bytes starting with the ZIP magic ("PK") are unpacked: the first non-directory entry
     * with a subtitle extension is returned. Anything else is returned as is.
     */
    private fun unzipIfNeeded(bytes: ByteArray): ByteArray {
        // Shorter input, or input not starting with "PK", is returned unchanged.
        if (bytes.size < 4 || bytes[0] != 0x50.toByte() || bytes[1] != 0x4b.toByte()) return bytes
        ZipInputStream(bytes.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val name = entry.name.lowercase()
                if (!entry.isDirectory && zipped.any { ext -> name.endsWith(ext) }) {
                    // Reads only the current entry, up to its end.
                    return zip.readBytes()
                }
                entry = zip.nextEntry
            }
        }
        // A zip without a matching entry throws, so select reports a failed load.
        error("no subtitle in the zip")
    }

    // ---- readable ----

    /**
     * Text → SRT. MicroDVD is also kept in [Track.frames] so it can be re-timed once the
     * video's frame rate is known.
     */
    private fun readable(text: String, track: Track, fps: Double): String {
        val kind = NativePlayerSubtitleFormats.detect(text)
        // Only MicroDVD keeps its source; other formats cannot be re-timed.
        if (kind == NativePlayerSubtitleFormats.Kind.MICRODVD) track.frames = text
        return NativePlayerSubtitleFormats.toSrt(text, fps)
    }

    /** Rebuilds [track]'s cues from its retained microdvd frames at the current rate. */
    private fun retime(track: Track) {
        val frames = track.frames ?: return
        val srt = NativePlayerSubtitleFormats.microDvdToSrt(frames, frameRate)
        track.raw = srt
        // The caller resets shown so the re-timed cues are redrawn.
        track.cues = parse(srt)
    }

    class Track(
        val label: String,
        val language: String?,
        /** Where the track is fetched from; null for tracks added as text. */
        val uri: String?,
        /** Position in the request's subtitle list, or -1 for tracks added later. */
        val sourceIndex: Int,
        /** Whether the request marked this track as the default. */
        val selectedByDefault: Boolean,
    ) {
        /** Parsed cues; null until the track is loaded. */
        @Volatile
        var cues: List<SubCue>? = null

        /**
         * MicroDVD source kept as is, so the SRT can be rebuilt when the frame rate changes.
         * Null for other formats.
         */
        @Volatile
        var frames: String? = null

        /** Converted text (SRT). */
        @Volatile
        var raw: String? = null

        /** Can be translated: has a download url and/or text. */
        val translatable: Boolean get() = uri != null || raw != null
    }

    class SubCue(val startMs: Long, val endMs: Long, val raw: String) {
        /** Display text, converted from [raw] on first use; see [clean]. */
        val text: CharSequence by lazy { clean(raw) }
    }

    companion object {
        const val DEFAULT_SIZE_SP = 22f

        const val MAX_SIZE_SP = 48f
        const val MIN_SIZE_SP = 12f

        const val DEFAULT_COLOR = -10432 // 0xFFFFD740

        /** Sentinel for "redraw on the next update" — never collides with a real index or -1. */
        private const val NOTHING = -2

        /** Bound for the uniform offset: 30 minutes either way. */
        private const val MAX_OFFSET_MS = 30 * 60_000L

        /** Minimum distance between the two anchors of [syncFromAnchors]. */
        const val MIN_ANCHOR_DISTANCE_MS = 30_000L

        /** Accepted range of the clock scale. */
        const val MIN_SCALE = 0.8
        const val MAX_SCALE = 1.25

        /** Extensions left to exo's own renderer. */
        private val exoOnly = listOf(".ass", ".ssa", ".ttml", ".dfxp", ".xml")

        /** Extensions of the zip entries taken as subtitles. */
        private val zipped = listOf(".srt", ".vtt", ".ass", ".ssa", ".sub", ".txt")

        /** Whether this class renders [uri]; the exo-only extensions are left to exo. */
        fun handles(uri: String): Boolean {
            // The query is stripped first, so "a.ass?x=1" is still left to exo.
            val path = uri.substringBefore('?').lowercase()
            return exoOnly.none { path.endsWith(it) }
        }

        // ---- parse -----------------------------------------------------

        // [h:]mm:ss followed by ',' or '.' and a 1–3 digit fraction.
        private val time = Regex("""(?:(\d+):)?(\d{1,2}):(\d{2})[.,](\d{1,3})""")
        private val blockBreak = Regex("\n{2,}")
        private val assTag = Regex("\\{\\\\[^}]*\\}")
        private val fontTag = Regex("</?font[^>]*>", RegexOption.IGNORE_CASE)

        private fun toMs(token: String): Long? {
            val t = time.find(token) ?: return null
            val (h, m, s, f) = t.destructured
            // Pads the fraction to milliseconds: "5" and "50" both become 500, "500" stays 500.
            val frac = f.toLong().let { if (f.length == 3) it else if (f.length == 2) it * 10 else it * 100 }
            // Example: "01:02:03,5" gives ((1 * 60 + 2) * 60 + 3) * 1000 + 500 = 3723500. Without
            // hours, h is empty and counts as 0.
            return ((h.ifEmpty { "0" }.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + frac
        }

        /** Parses SRT text into cues sorted by start; blocks without a valid timing line are skipped. */
        fun parse(text: String): List<SubCue> {
            val out = ArrayList<SubCue>()
            // Blank lines separate cues; the timing line is the first one with an arrow.
            for (block in text.replace("\r\n", "\n").replace('\r', '\n').split(blockBreak)) {
                val lines = block.trim('\n').split('\n')
                val arrow = lines.indexOfFirst { "-->" in it }
                if (arrow < 0) continue
                val stamps = lines[arrow].split("-->")
                val start = toMs(stamps[0].trim()) ?: continue
                // Cue settings can follow the end time on the same line.
                val end = toMs(stamps[1].trim().substringBefore(' ')) ?: continue
                val body = lines.subList(arrow + 1, lines.size).joinToString("\n").trim()
                // Blocks with a timing line but no text are dropped.
                if (body.isNotEmpty()) out += SubCue(start, end, body)
            }
            // The sort is stable, so cues with equal starts keep file order.
            return out.apply { if (size > 1) sortBy { it.startMs } }
        }

        /**
         * SRT/ASS markup → display text, calculated once per cue ([SubCue.text]): ASS override
         * tags and font tags are dropped, the rest is read as HTML and trailing newlines trimmed.
         */
        fun clean(raw: String): CharSequence =
            Html.fromHtml(
                fontTag.replace(assTag.replace(raw, ""), "").replace("\n", "<br>"),
                Html.FROM_HTML_MODE_COMPACT,
            ).trimEnd('\n')

        // ---- encoding ---------------------------------------------------

        /** UTF-8 (BOM removed), otherwise Windows-1252. */
        fun decode(bytes: ByteArray): String {
            // REPORT makes invalid UTF-8 throw, so the Windows-1252 fallback is used instead of
            // replacement characters.
            val utf8 = charset("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                // The BOM is removed only on the UTF-8 path.
                utf8.decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
            } catch (_: CharacterCodingException) {
                String(bytes, charset("windows-1252"))
            }
        }

        // ---- sync -------------------------------------------

        /**
         * Offset and scale that map two anchor cues (their start times) onto the playback
         * positions where they were heard. Null when the anchors are closer than
         * [MIN_ANCHOR_DISTANCE_MS] or the scale is not finite or outside [MIN_SCALE]..[MAX_SCALE].
         */
        fun syncFromAnchors(start1: Long, pos1: Long, start2: Long, pos2: Long): Pair<Long, Double>? {
            // Worked example: start1 60000 heard at 62000, start2 660000 heard at 686000. Span
            // 600000, scale 624000 / 600000 = 1.04, offset 62000 - 62400 = -400.
            val span = start2 - start1
            // abs lets the anchors come in either order.
            if (abs(span) < MIN_ANCHOR_DISTANCE_MS) return null
            val scale = (pos2 - pos1).toDouble() / span
            if (!scale.isFinite() || scale < MIN_SCALE || scale > MAX_SCALE) return null
            return (pos1 - (start1 * scale).roundToLong()) to scale
        }
    }
}
