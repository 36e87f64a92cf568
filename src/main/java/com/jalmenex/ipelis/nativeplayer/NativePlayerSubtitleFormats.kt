/*
 * Converts sidecar subtitle text into SRT without touching Android APIs. toSrt asks detect to
 * classify the first non-blank line, then sends ASS/SSA text through assToSrt and MicroDVD text
 * through microDvdToSrt, and returns anything else unchanged. Both converters turn lines into Line
 * cues with millisecond times and tag-marked text, then pass them to srt. srt sorts the cues,
 * fills in missing end times and numbers them. The object keeps no mutable state between calls;
 * its compiled patterns are only read.
 */
package com.jalmenex.ipelis.nativeplayer

import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Sidecar subtitle format conversion: ASS/SSA and MicroDVD to SRT, pure, no Android.
 */
object NativePlayerSubtitleFormats {

    /**
     * SRT and WebVTT share one kind because toSrt returns both unchanged.
     */
    enum class Kind { SRT_OR_VTT, ASS, MICRODVD }

    /** Classify by content, never filename. */
    fun detect(text: String): Kind {
        // Only the first non-blank line decides the kind; empty or all-blank text counts as
        // SRT_OR_VTT.
        val first = text.lineSequence()
            .map { it.trim().removePrefix("\uFEFF").trim() }
            .firstOrNull { it.isNotEmpty() } ?: return Kind.SRT_OR_VTT
        return when {
            // A bare Dialogue line also counts as ASS, so event-only fragments with no section
            // headers still convert.
            assHeader.containsMatchIn(first) || first.startsWith("Dialogue:") -> Kind.ASS
            microDvdLine.matches(first) -> Kind.MICRODVD
            else -> Kind.SRT_OR_VTT
        }
    }

    /** ASS/MicroDVD → SRT; already-SRT/VTT passes through untouched. */
    fun toSrt(text: String, fps: Double = DEFAULT_FPS): String = when (detect(text)) {
        Kind.ASS -> assToSrt(text)
        Kind.MICRODVD -> microDvdToSrt(text, fps)
        Kind.SRT_OR_VTT -> text
    }

    /**
     * A null endMs means the source gave no end; srt later works out one from the start and the
     * next cue.
     */
    class Line(val startMs: Long, var endMs: Long?, val text: String)

    // ---- MicroDVD ----

    fun microDvdToSrt(text: String, reportedFps: Double = DEFAULT_FPS): String {
        /**
         * An out-of-range reported rate falls back to DEFAULT_FPS; a plausible one is snapped to
         * the nearest standard rate.
         */
        var fps = snapFps(reportedFps) ?: DEFAULT_FPS
        // A first cue at frame 0 or 1 whose text is a number carries the fps;
        // only the first cue is probed, so later text never overrides the rate.
        var headerProbe = true
        val cues = ArrayList<Line>()
        for (raw in lines(text)) {
            // Lines that are not frame-tagged are skipped before the header probe, so the probe
            // sees the first real cue line.
            val m = microDvdLine.matchEntire(raw.trim()) ?: continue
            val start = m.groupValues[1].toLongOrNull() ?: continue
            val end = m.groupValues[2].toLongOrNull()
            val body = m.groupValues[3]
            if (headerProbe) {
                headerProbe = false
                val headerFps = body.trim().replace(',', '.').toDoubleOrNull()?.let { snapFps(it) }
                // For example, {1}{1}25 sets fps to 25 and is dropped; a later {250}{300} then
                // maps to 10000–12000 ms. An empty end frame counts as 0 here.
                if (headerFps != null && start <= 1 && (end ?: 0L) <= 1) {
                    fps = headerFps
                    continue // pure header line, not a cue
                }
            }
            val cueText = microDvdText(body)
            if (cueText.isEmpty()) continue
            cues += Line(frameMs(start, fps), end?.let { frameMs(it, fps) }, cueText)
        }
        return srt(cues)
    }

    /** Snap to the standard broadcast rates within 0.05%; null when implausible. */
    fun snapFps(fps: Double): Double? {
        if (!fps.isFinite() || fps < 10 || fps > 120) return null
        // For example, 25.01 is within 0.0004 of 25 and snaps to 25.0, while 26.0 is kept as
        // given.
        return standardRates.firstOrNull { kotlin.math.abs(it - fps) / it < 0.0005 } ?: fps
    }

    private fun microDvdText(body: String): String {
        // Italic state carried on to the following segments
        var italic = false
        // A '|' separates display lines; each segment is handled alone, and tidy then drops
        // segments that end up empty.
        return tidy(body.split('|').joinToString("\n") { seg ->
            var segItalic = italic
            // Every matched control code is removed from the segment text.
            var s = microDvdCode.replace(seg) {
                if (it.groupValues[1].equals("", ignoreCase = true)) {
                    if (it.groupValues[2].contains('i', ignoreCase = true)) {
                        segItalic = true
                        if (it.groupValues[1] == "") italic = true
                    }
                }
                ""
            }.trim()
            // A leading slash wraps just this segment in italics.
            if (s.startsWith("/")) { // a leading slash marks an italic segment
                segItalic = true
                s = s.removePrefix("/").trim()
            }
            if (segItalic && s.isNotEmpty()) "<i>$s</i>" else s
        })
    }

    /**
     * At the default rate, frame 100 gives 4170.83, which rounds to 4171 ms.
     */
    private fun frameMs(frame: Long, fps: Double): Long = (frame * 1000.0 / fps).roundToLong()

    // ---- ASS/SSA ----

    fun assToSrt(text: String): String {
        var section = ""
        // Used until an [Events] Format line names the real field order.
        var format = defaultEventFormat
        val italicStyles = HashSet<String>() // style names whose Italic field is set
        var fields: List<String>? = null
        val cues = ArrayList<Line>()
        for (raw in lines(text)) {
            val line = raw.trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.lowercase()
                continue
            }
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val key = line.substring(0, colon).trim().lowercase()
            val value = line.substring(colon + 1).trimStart()
            when {
                key == "format" -> {
                    val names = value.split(',').map { it.trim().lowercase() }
                    when {
                        section == "[events]" -> format = names
                        section.contains("styles") -> fields = names
                    }
                }
                // Style lines count only after a Format line inside a styles section, because
                // field positions come from that line.
                key == "style" && fields != null -> {
                    val f = value.split(',')
                    val name = fields.indexOf("name").let { i -> f.getOrNull(i)?.trim() }
                    val italic = fields.indexOf("italic").let { i -> f.getOrNull(i)?.trim() }
                    // Any Italic value other than "0" marks the style as italic.
                    if (name != null && italic != null && italic != "0") italicStyles.add(name)
                }
                key == "dialogue" -> {
                    // The limit keeps commas in the last field, the text, from splitting it
                    // further.
                    val f = value.split(",", limit = format.size)
                    fun field(n: String) = f.getOrNull(format.indexOf(n))?.trim()
                    // A dialogue line with an unreadable start, end or text field is dropped.
                    val start = assMs(field("start")) ?: continue
                    val end = assMs(field("end")) ?: continue
                    val body = f.getOrNull(format.indexOf("text")) ?: continue
                    if (assDrawing.containsMatchIn(body)) continue // vector art, not dialogue
                    // A leading '*' is removed from the style name before the italic-style lookup.
                    val cueText = assText(body, field("style")?.removePrefix("*") in italicStyles)
                    if (cueText.isNotEmpty()) cues += Line(start, end, cueText)
                }
            }
        }
        return srt(cues)
    }

    private fun assMs(token: String?): Long? {
        val m = assTime.matchEntire(token?.trim() ?: return null) ?: return null
        // Fractions are padded on the right, so 1:02:03.45 gives 3723000 + 450 = 3723450 ms.
        return ((((m.groupValues[1].toLong() * 60 + m.groupValues[2].toLong()) * 60 +
                m.groupValues[3].toLong()) * 1000) + m.groupValues[4].padEnd(3, '0').toLong())
    }

    private fun assText(body: String, styleItalic: Boolean): String {
        // Set once an explicit italic override is seen
        var italic = false
        val stack = ArrayList<String>()
        val out = assOverride.replace(body) { m ->
            val block = StringBuilder()
            assStyleSwitch.findAll(m.value).forEach { sw ->
                val tag = sw.groupValues[1]
                // Any \i switch, on or off, stops the style-level italic wrap applied at the end.
                if (tag == "i") italic = true
                // A value of 1 opens a tag once, even if repeated; any other digit closes it only
                // if it is open.
                if (sw.groupValues[2] == "1") {
                    if (tag !in stack) { stack.add(tag); block.append('<').append(tag).append('>') }
                } else if (stack.remove(tag)) { block.append("</").append(tag).append('>') }
            }
            block.toString()
        }
            .replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ")
        // Tags still open at the end are closed in reverse order so the nesting stays valid.
        val tail = stack.reversed().joinToString("") { "</$it>" }
        val cleaned = tidy(out + tail)
        return if (styleItalic && !italic && cleaned.isNotEmpty()) "<i>$cleaned</i>" else cleaned
    }

    // ---- shared ----

    internal fun srt(list: List<Line>): String {
        val cues = list.sortedBy { it.startMs }
        val sb = StringBuilder()
        cues.forEachIndexed { idx, line ->
            val endMs = line.endMs
            val end = when {
                // Without a usable end, a cue lasts 4 s, cut short by a later-starting next cue:
                // start 10000 with the next at 12000 ends at 12000.
                endMs != null && endMs > line.startMs -> endMs
                else -> minOf(line.startMs + 4000, // fallback clamps to the next cue
                    cues.getOrNull(idx + 1)?.startMs?.takeIf { it > line.startMs } ?: Long.MAX_VALUE)
            }
            sb.append(idx + 1).append('\n')
                .append(stamp(line.startMs)).append(" --> ").append(stamp(end)).append('\n')
                .append(line.text).append("\n\n")
        }
        return sb.toString()
    }

    private fun stamp(ms: Long): String {
        // Negative times print as zero; 3723450 prints as 01:02:03,450.
        val v = max(ms, 0L)
        return "%02d:%02d:%02d,%03d".format(
            v / 3_600_000, (v / 60_000) % 60, (v / 1000) % 60, v % 1000)
    }

    /**
     * Trims every line and drops blank ones, so a blank line can never end an SRT cue early.
     */
    private fun tidy(s: String): String =
        s.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    /**
     * Strips a leading BOM and turns CRLF and lone CR into LF before splitting.
     */
    private fun lines(text: String): List<String> =
        text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split('\n')

    // ---- patterns ----

    // MicroDVD control codes such as {y:i}.
    private val microDvdCode = Regex("""\{(/?y|c|f)(?::([^}]*))?}|\{Y\d+}""")


    /**
     * Accepts '.' or ':' before a fraction of one to three digits.
     */
    private val assTime = Regex("""(\d+):(\d{2}):(\d{2})[.:](\d{1,3})""")

    // ASS override blocks in braces.
    private val assOverride = Regex("""\{([^}]*)}""")

    // Drawing-mode (\p) blocks mark vector shapes, not dialogue.
    private val assDrawing = Regex("""\{[^}]*\\p\d""")

    /**
     * Matches only a digit directly after \i or \b, so longer tags such as \blur and \bord are not
     * treated as switches.
     */
    private val assStyleSwitch = Regex("""\\([ib])(\d)""")

    /**
     * Case-sensitive and anchored, so the header must start the trimmed line.
     */
    private val assHeader = Regex("""^\[(Script Info|V4\+? Styles|Events)]""")

    /**
     * The second frame may be empty, which gives a cue with no end.
     */
    private val microDvdLine = Regex("""^\{(\d+)}\{(\d*)}(.*)$""")

    private val standardRates = doubleArrayOf(
        23.976023976023978, 24.0, 25.0, 29.97002997002997, 30.0, 50.0, 59.94005994005994, 60.0)

    /**
     * Equals the first standard rate, so snapFps keeps it unchanged.
     */
    const val DEFAULT_FPS = 23.976023976023978

    private val defaultEventFormat =
        listOf("layer", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text")
}
