/*
 * Drives the native player end to end under Robolectric and checks the subtitle, track and
 * settings helpers directly. Each scenario sends channel calls through a lazily made AppHost,
 * waits for the "initialized" event, then works on the activity then on top. A MockWebServer
 * serves the SUBS texts by name, so a subtitle URL is just a key into that map. The sheet is
 * driven the way a user would drive it: the test finds visible text, climbs to a clickable parent
 * and clicks it, then settles the host. Results are read from player state, from host events or,
 * by reflection, from the cues the SubtitleView holds.
 */
package com.jalmenex.ipelis.nativeplayer

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.text.Cue
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.jalmenex.ipelis.AppHost
import com.jalmenex.ipelis.nativeplayer.NativePlayerSubtitleMemory.Candidate
import com.jalmenex.ipelis.nativeplayer.NativePlayerSubtitleMemory.Remembered
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PlayerSheetTest {
    /**
     * Channel name passed to every host.call; the player answers only on this channel.
     */
    private val ch = "imovie/native_player"
    /**
     * Stays null until a test first touches host, so end() shuts down only a host that was really
     * built.
     */
    private var started: AppHost? = null
    private val host get() = started ?: AppHost().also { started = it }
    /**
     * Set by open(); a test that reads it before calling open() fails with an
     * uninitialized-property error.
     */
    private lateinit var act: NativePlayerActivity
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Drops the leading slash from the path and looks the rest up in SUBS, so "/vtt"
            // serves SUBS["vtt"]; a name that is not there, such as "roto", gets a 404.
            override fun dispatch(request: RecordedRequest) =
                SUBS[request.path!!.drop(1)]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }

    @After
    fun end() {
        // Shuts the host down before the server so no player keeps fetching from a stopped server.
        started?.shutdown()
        server.shutdown()
    }

    /**
     * Calling server.url starts the mock server the first time it runs.
     */
    private fun url(name: String) = server.url("/$name").toString()

    /** A silent WAV of [seconds], in the app's cache. */
    private fun wav(seconds: Int): String =
        File(host.app.cacheDir, "t$seconds.wav").apply { writeBytes(AppHost.silentWav(seconds)) }.path

    /** Matroska with Spanish and English PCM audio and 360p and 720p VP8 video, no frames. */
    private fun mkv(): String {
        // Builds one Matroska element: the id's big-endian bytes without leading zeros, then an
        // eight-byte size, then the concatenated bodies.
        fun el(id: Int, vararg body: ByteArray): ByteArray {
            val d = body.fold(ByteArray(0), ByteArray::plus)
            // Setting bit 56 makes the first of the eight size bytes 1, the EBML way of marking
            // the length as eight bytes wide, so every size has a fixed width and no varint
            // encoder is needed.
            return java.math.BigInteger.valueOf(id.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray() +
                ByteBuffer.allocate(8).putLong(d.size.toLong() or (1L shl 56)).array() + d
        }
        fun num(id: Int, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())
        fun real(id: Int, v: Double) = el(id, ByteBuffer.allocate(8).putDouble(v).array())
        fun track(n: Long, kind: Long, codec: String, vararg more: ByteArray) =
            el(0xAE, num(0xD7, n), num(0x73C5, n), num(0x83, kind), el(0x86, codec.toByteArray()), *more)
        fun audio(n: Long, lang: String) = track(n, 2, "A_PCM/INT/LIT", el(0x22B59C, lang.toByteArray()),
            el(0xE1, real(0xB5, 8000.0), num(0x9F, 1), num(0x6264, 16)))
        fun video(n: Long, w: Long, h: Long) = track(n, 1, "V_VP8", el(0xE0, num(0xB0, w), num(0xBA, h)))
        val bytes = el(0x1A45DFA3, el(0x4282, "matroska".toByteArray())) + el(0x18538067,
            el(0x1549A966, num(0x2AD7B1, 1_000_000), real(0x4489, 10_000.0)),
            el(0x1654AE6B, audio(1, "spa"), audio(2, "eng"), video(3, 640, 360), video(4, 1280, 720)),
            el(0x1F43B675, num(0xE7, 0)))
        // The file is written fresh on each call and holds track headers but no frames.
        return File(host.app.cacheDir, "t.mkv").apply { writeBytes(bytes) }.path
    }

    /**
     * Returns the format of the first selected track in the single selected group of that type; it
     * is null when no group, or more than one, is selected.
     */
    private fun selected(type: Int) = act.player!!.currentTracks.groups.singleOrNull { it.type == type && it.isSelected }
        ?.let { g -> g.getTrackFormat((0 until g.length).first(g::isTrackSelected)) }

    /**
     * Extra pairs are added to the map after uri and title, so a "title" pair replaces the default
     * "Peli".
     */
    private fun open(vararg extra: Pair<String, Any?>, seconds: Int = 10, uri: String = wav(seconds)) {
        host.call(ch, "open", mapOf("uri" to uri, "title" to "Peli") + extra)
        // Later lookups of act would fail if the activity were not up yet, so the test blocks for
        // up to 10 s until the player reports "initialized".
        assertTrue(host.waitUntil(10_000) { host.events.any { it.first == "initialized" } })
        act = host.top as NativePlayerActivity
    }

    /**
     * The "content" key carries the subtitle text inline, so no network fetch is needed; the
     * language is always "en".
     */
    private fun addText(label: String, srt: String = SRT) {
        host.call(ch, "addSubtitle", mapOf("label" to label, "language" to "en", "content" to srt))
    }

    /**
     * Yields the view and then its children depth-first, so the search order matches the order of
     * the layout.
     */
    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /**
     * Hidden TextViews are skipped, so a label in a closed tab never satisfies an assertion.
     */
    private fun texts(root: View = act.sheet) =
        views(root).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }.toList()

    /** Presses what shows [text] in the sheet, as a finger would. */
    private fun tap(text: String) {
        // Takes the first visible or hidden TextView whose text is an exact match; if none
        // matches, first() throws and the test fails.
        var v: View = views(act.sheet).first { it is TextView && it.text.toString() == text }
        // Labels sit inside clickable rows, so the loop climbs parents until it reaches the view
        // that owns the click listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        host.settle()
    }

    /**
     * Pausing first keeps playback from moving the position away from ms before the cue check
     * runs.
     */
    private fun seek(ms: Long) = act.player!!.run { pause(); seekTo(ms) }

    /** The text [view] draws now. */
    @Suppress("UNCHECKED_CAST")
    private fun shown(view: SubtitleView? = act.playerView.subtitleView): String = (SubtitleView::class.java.getDeclaredField("cues")
        .apply { isAccessible = true }.get(view) as List<Cue>).joinToString("\n") { it.text.toString() }

    /**
     * The wait is needed because the shown cues change only after the player reports the new
     * position.
     */
    private fun showsAt(ms: Long, text: String) {
        seek(ms)
        assertTrue("at $ms: '${shown()}' != '$text'", host.waitUntil(5_000) { shown() == text })
    }

    /**
     * Each element is the event's payload map, in the order the events arrived.
     */
    private fun commands() = host.events.filter { it.first == "command" }.map { it.second }

    @Test
    fun addSubtitleByUriIsConvertedAndShownAtItsTime() {
        // Each format is added by URL, picked in the sheet and checked inside its cue and 2.5 s
        // later, when the cue has ended.
        open()
        for ((name, at, text) in listOf(
            Triple("vtt", 1_200L, "Hola mundo"), Triple("ass", 2_000L, "Línea uno\ndos"), Triple("sub", 3_000L, "Tercero\ncuarto"),
        )) {
            host.call(ch, "addSubtitle", mapOf("label" to name, "uri" to url(name)))
            act.onSettings()
            tap(name)
            showsAt(at, text)
            showsAt(at + 2_500, "")
        }
        // "roto" is not in SUBS, so the server answers 404 and the test expects the load error in
        // the controls.
        host.call(ch, "addSubtitle", mapOf("label" to "roto", "uri" to url("roto")))
        tap("roto")
        assertTrue(host.waitUntil(5_000) { "No se pudo cargar el subtítulo" in texts(act.controls) })
    }

    @Test
    fun theRememberedSubtitleIsRestoredOnTheNextLoad() {
        val subs = listOf(mapOf("uri" to url("vtt"), "label" to "Español"),
            mapOf("uri" to url("ass"), "label" to "Inglés", "selectedByDefault" to true))
        // "selectedByDefault" makes Inglés active on the first load, even though it comes second
        // in the list.
        open("subtitles" to subs)
        assertTrue(host.waitUntil(5_000) { act.subtitles.active?.label == "Inglés" })
        act.onSettings()
        tap("Español")
        // A second open on the same channel reuses the activity; the manual pick of Español should
        // win over the default.
        host.call(ch, "open", mapOf("uri" to wav(10), "title" to "Otra", "subtitles" to subs))
        assertTrue(host.waitUntil(5_000) { act.subtitles.active?.label == "Español" })
        showsAt(1_200, "Hola mundo")
    }

    @Test
    fun addSubtitleWithTranslatedTextShowsItAtOnce() {
        open()
        addText("Inglés (traducido)")
        showsAt(2_000, "Hello")
        act.onSettings()
        assertTrue(texts().contains("Traducido"))
        // A translated text is remembered by its full label in the "native_player" preferences.
        assertEquals("Inglés (traducido)", host.app.getSharedPreferences("native_player", 0).getString("last_subtitle_label", null))
        addText("Vacío", "")
        // Passing an empty body must report an error rather than add a subtitle track.
        assertTrue(texts(act.controls).toString(), "El subtítulo traducido está vacío" in texts(act.controls))
    }

    @Test
    fun subtitlesTabPicksNoneATrackSizeColourAndOffset() {
        open()
        addText("T")
        act.onSettings()
        host.settle()
        // The panel fits a screen narrower than its 780 dp.
        assertEquals(act.sheet.width, act.sheet.getChildAt(0).layoutParams.width)
        tap("Ninguno")
        assertNull(act.subtitles.active)
        assertEquals("", shown())
        tap("T")
        showsAt(1_500, "Hello")
        // The subtitles tab is expected to show exactly one SeekBar, the size bar; one D-pad right
        // step raises the size to the 24 checked below.
        val bar = views(act.sheet).filterIsInstance<SeekBar>().single()
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Clicks the fourth view whose content description is "Color".
        views(act.sheet).filter { it.contentDescription == "Color" }.elementAt(3).performClick()
        host.settle()
        val style = host.events.last { it.first == "subtitleStyle" }.second
        assertEquals(24.0, style["size"])
        assertEquals(0xFF69F0AEL, style["color"])
        // Offsets add up: +1 s then −0.05 s gives +0.95 s, so Hello, which starts at 1000 ms,
        // shows at 1950 ms. It is hidden at 1900 and visible at 2000.
        tap("+1 s")
        tap("−0,05")
        assertTrue(texts().contains("+0.95 s"))
        showsAt(1_900, "")
        showsAt(2_000, "Hello")
        tap("0")
        assertEquals(0L, act.subtitles.offsetMs)
    }

    @Test
    fun lineSyncWithOneLineAndWithTwo() {
        open(seconds = 90)
        // Uno starts at 10 s, Tres at 20 s and Dos at 70 s.
        addText("T", "1\n00:00:10,000 --> 00:00:12,000\nUno\n\n2\n00:00:20,000 --> 00:00:22,000\nTres\n\n" +
            "3\n00:01:10,000 --> 00:01:12,000\nDos\n")
        act.onSettings()
        // The line is shown at 12 s but starts at 10 s, so one-line sync sets +2.0 s.
        seek(12_000)
        tap("Sincronizar con una línea…")
        tap("Uno")
        assertTrue(texts().contains("+2.0 s"))
        seek(11_000)
        tap("Sincronizar con 2 líneas…")
        tap("Uno")
        assertTrue(texts().any { it.startsWith("Primer punto guardado") })
        // Uno at 10 s watched at 11 s, and Tres at 20 s watched at 30 s, give a scale of
        // 19000/10000 = 1.9, which the sheet rejects.
        seek(30_000)
        tap("Fijar 2.º punto…")
        tap("Tres")
        assertTrue(texts().any { it.startsWith("Esos dos puntos no sirven") })
        // Dos at 70 s watched at 80 s gives a scale of 69000/60000 = 1.15 and an offset of 11000 −
        // 10000 × 1.15 = −500 ms.
        seek(80_000)
        tap("Fijar 2.º punto…")
        tap("Dos")
        assertTrue(texts().contains("×1.1500   -0.5 s"))
        // Uno now starts at 10000 × 1.15 − 500 = 11000 ms, so the screen is empty at 10.9 s and
        // shows Uno at 11.6 s.
        showsAt(10_900, "")
        showsAt(11_600, "Uno")
    }

    @Test
    fun linkTranslateAndFileLoadSubtitles() {
        open("translateLanguages" to listOf("en|Inglés"))
        act.onSettings()
        tap("Cargar subtítulo desde URL")
        views(act.sheet).filterIsInstance<EditText>().single().setText(url("vtt"))
        tap("Cargar")
        showsAt(1_200, "Hola mundo")
        tap("Traducir subtítulo…")
        tap("Inglés")
        assertTrue(host.waitUntil(2_000) { commands().isNotEmpty() })
        // The translate command carries the raw WebVTT text as it was fetched, not an SRT
        // conversion of it.
        assertEquals(mapOf("name" to "translate", "content" to SUBS["vtt"], "language" to "en", "label" to "Inglés", "type" to "command"),
            commands().single())
        act.onSettings()
        // With activity checking on, the pick intent resolves to nothing, so the app must report
        // that there is no file picker.
        shadowOf(host.app).checkActivities(true)
        tap("Elegir subtítulo o ZIP del dispositivo")
        assertTrue("Este dispositivo no tiene selector de archivos" in texts(act.controls))
        // With checking off, the intent is simply recorded and can be read back from host.opened.
        shadowOf(host.app).checkActivities(false)
        tap("Elegir subtítulo o ZIP del dispositivo")
        val pick = host.opened.single()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val file = File(host.app.filesDir, "x.zip")
        // The zip holds an empty .nfo entry before the .srt, so the loader has to skip it and pick
        // the subtitle entry.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("léeme.nfo")); it.putNextEntry(ZipEntry("x.srt")); it.write(SRT.toByteArray()) }
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(host.waitUntil(5_000) { act.subtitles.active?.label == "Subtítulo (archivo)" })
        showsAt(1_500, "Hello")
    }

    @Test
    fun saveSyncedSrtWritesTheFileAndSaysWhere() {
        // The colon in the title becomes an underscore in the saved file's name.
        open("title" to "Peli: 1")
        addText("Tr")
        act.onSettings()
        tap("+1 s")
        tap("Descargar subtítulo sincronizado")
        assertTrue(texts(act.controls).toString(), host.waitUntil(5_000) { "Guardado en Download/Peli_ 1 - Tr.srt" in texts(act.controls) })
        // Reads back the row at the downloads URI that the test expects the app to have written.
        val saved = host.app.contentResolver.openInputStream(Uri.parse("content://media/external/downloads/1"))!!
        // Hello's 1000–3000 ms, shifted by +1 s, is saved as 2000–4000 ms.
        assertEquals("1\n00:00:02,000 --> 00:00:04,000\nHello\n\n", saved.reader().readText())
    }

    @Test
    fun speedVolumeAndImagePicksAct() {
        open()
        act.onSettings()
        tap("Velocidad")
        tap("1.5x")
        assertEquals(1.5f, act.player!!.playbackParameters.speed)
        tap("Volumen")
        tap("200%")
        assertEquals(2f, act.playback.boost.gain)
        tap("Imagen")
        tap("Recortar")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, act.playerView.resizeMode)
    }

    @Test
    fun sourceEpisodesAndFilesAskTheApp() {
        // Each flag enables the matching tab in the sheet, and each pick there becomes a command
        // to the app.
        open("sources" to listOf("Servidor A", "Servidor B"), "currentSource" to 0, "hasSources" to true,
            "hasEpisodes" to true, "torrent" to true, "hasTorrentFiles" to true)
        act.onSettings()
        tap("Fuente")
        tap("Servidor B")
        // Choosing a source closes the sheet.
        assertTrue(host.waitUntil(2_000) { !act.sheet.isOpen })
        act.onSettings()
        tap("Episodios")
        tap("Ver la lista de episodios")
        // Asking for the episode list brings the main activity to the front; "resume" must bring
        // the player back.
        assertTrue(host.waitUntil(2_000) { host.top === host.main })
        host.call(ch, "resume")
        assertTrue(host.top === act)
        act.onSettings()
        tap("Archivos")
        tap("Elegir el video del torrent")
        host.settle()
        assertEquals(listOf(mapOf("name" to "pickSource", "index" to 1, "type" to "command"), mapOf("name" to "episodes", "type" to "command"),
            mapOf("name" to "torrentFiles", "type" to "command")), commands())
    }

    @Test
    fun audioAndQualityPicksActAndTheAudioLanguageIsRemembered() {
        // Adds a VP8 decoder to Robolectric's codec list so the two video tracks are playable and
        // can be selected.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("vp8").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setColorFormats(intArrayOf(21))
                .setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 1920, 1080)).build()).build())
        val file = mkv()
        val request = arrayOf("rememberAudio" to true, "preferredAudioLanguages" to listOf("es"))
        open(*request, uri = file)
        // "es" matches the Spanish track's "spa" tag, so Spanish is chosen before any user pick.
        assertTrue(host.waitUntil(5_000) { selected(C.TRACK_TYPE_AUDIO)?.language == "es" })
        act.onSettings()
        tap("Audio")
        tap("English · mono")
        assertTrue(host.waitUntil(5_000) { selected(C.TRACK_TYPE_AUDIO)?.language == "en" })
        tap("Calidad")
        tap("360p")
        assertTrue(host.waitUntil(5_000) { selected(C.TRACK_TYPE_VIDEO)?.height == 360 })
        // Automatic quality goes back to the highest track, 720p.
        tap("Automática")
        assertTrue(host.waitUntil(5_000) { selected(C.TRACK_TYPE_VIDEO)?.height == 720 })
        // Reopening with rememberAudio on should restore the English pick rather than the "es"
        // preference.
        host.call(ch, "open", mapOf("uri" to file, "title" to "Otra", *request))
        assertTrue(host.waitUntil(5_000) { selected(C.TRACK_TYPE_AUDIO)?.language == "en" })
    }

    // ---- the rules the jobs rest on

    @Test
    fun formatsTurnAssAndMicroDvdIntoSrtAndLeaveSrtAndVttAlone() {
        val f = NativePlayerSubtitleFormats
        // WebVTT and SRT come back unchanged.
        assertEquals(SUBS["vtt"], f.toSrt(SUBS["vtt"]!!))
        assertEquals(SRT, f.toSrt(SRT))
        // The style "Cursiva" has Italic set to -1, so its line is wrapped in italics, and the ASS
        // \N becomes a line break.
        assertEquals("1\n00:00:01,500 --> 00:00:03,000\n<i>Línea uno\ndos</i>\n\n", f.toSrt(SUBS["ass"]!!))
        // Own field order, commas in the text, inline tags closed, drawings skipped.
        assertEquals("1\n00:00:05,100 --> 00:01:06,000\n<i>a</i> b, c\nd<b>e</b>\n\n", f.toSrt(
            "\uFEFF[Events]\nFormat: Start, End, Style, Text\nDialogue: 0:00:05.1,0:01:06.00,Default,{\\i1}a{\\i0} b, c\\Nd{\\b1}e\n" +
                "Dialogue: 0:00:01.00,0:00:02.00,Default,{\\p1}m 0 0 l 1 1\n"))
        // The header's rate; a cue without an end lasts up to the next one, one ending before it 4 s.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\na\n\n2\n00:00:02,000 --> 00:00:03,000\n<i>b</i>\nc\n\n",
            f.toSrt("{1}{1}25\n{25}{}a\n{50}{75}/b|c\n"))
        // Frame 24 at 23.976 fps is 1001 ms; the end frame 0 comes before the start, so the cue
        // lasts 4 s.
        assertEquals("1\n00:00:01,001 --> 00:00:05,001\nx\n\n", f.toSrt("{24}{0}x", 23.976))
        // A rate within a small distance of 25 snaps to 25; 12.5 stays as it is; 200 and NaN give
        // null.
        assertEquals(25.0, f.snapFps(25.01)!!, 0.0)
        assertEquals(12.5, f.snapFps(12.5)!!, 0.0)
        assertNull(f.snapFps(200.0))
        assertNull(f.snapFps(Double.NaN))
    }

    @Test
    fun subtitlesParseMapTheClockAndSyncFromTwoAnchors() {
        val app = RuntimeEnvironment.getApplication()
        val view = SubtitleView(app)
        val s = NativePlayerSubtitles(app, view, Handler(Looper.getMainLooper()))
        val text = "2\r\n00:00:05,5 --> 00:00:06,25 line:90%\r\nB\r\n\r\n1\n00:00:01.000 --> 00:00:09.000\n<font color=red>A</font>{\\an8}\n\n" +
            "3\n00:00:07,000 --> 00:00:08,000\n\n"
        // Cues come back sorted by start; "5,5" and "6,25" read as 5500 and 6250 ms, CRLF and cue
        // settings are accepted, and the cue with no text is dropped.
        assertEquals(listOf(1000L to 9000L, 5500L to 6250L), NativePlayerSubtitles.parse(text).map { it.startMs to it.endMs })
        s.addText("t", null, text)
        // At 5600 ms both A and B are active and only B is expected; from 9000 ms on nothing is
        // shown.
        for ((at, cue) in listOf(5_400L to "A", 5_600L to "B", 6_500L to "A", 9_000L to "")) {
            s.update(at)
            assertEquals("at $at", cue, shown(view))
        }
        // Subtitle time × scale + offset is when it shows.
        s.setSync(-400, 1.04)
        // B starts at 5500 × 1.04 − 400 = 5320 ms, so 5300 still shows A and 5330 shows B.
        s.update(5_300)
        assertEquals("A", shown(view))
        s.update(5_330)
        assertEquals("B", shown(view))
        // −400 + 3600000 is clamped to an offset of 1800000 ms, and the scale is kept.
        s.adjustOffset(3_600_000)
        assertEquals(1_800_000L, s.offsetMs)
        assertEquals(1.04, s.scale, 0.0)
        // A size of 60 is clamped to 48 sp.
        s.setSize(60f)
        assertEquals(48f, s.sizeSp)
        // MicroDVD counts frames: it is re-timed to the video's rate.
        s.addText("m", null, "{240}{264}x")
        // Frame 240 at 25 fps is 9600 ms.
        s.setVideoFrameRate(25f)
        assertEquals(9_600L, s.active!!.cues!![0].startMs)
        // Bytes that are not valid UTF-8 are still decoded, here to "Adiós"; a leading UTF-8
        // byte-order mark is dropped.
        assertEquals("Adiós", NativePlayerSubtitles.decode(byteArrayOf(0x41, 0x64, 0x69, 0xF3.toByte(), 0x73)))
        assertEquals("ó", NativePlayerSubtitles.decode(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte(), 0xC3.toByte(), 0xB3.toByte())))
        // Subtitle 60 s shown at 62 s, and 660 s shown at 686 s, give a scale of 624000/600000 =
        // 1.04 and an offset of 62000 − 62400 = −400 ms.
        val fit = NativePlayerSubtitles.syncFromAnchors(60_000, 62_000, 660_000, 686_000)!!
        assertEquals(-400L, fit.first)
        assertEquals(1.04, fit.second, 1e-9)
        // Swapping the anchors gives the same offset.
        assertEquals(fit.first, NativePlayerSubtitles.syncFromAnchors(660_000, 686_000, 60_000, 62_000)!!.first)
        // These anchors give a scale of exactly 1.0, and the second pair computes to about 2.33;
        // the test expects null for both.
        assertNull(NativePlayerSubtitles.syncFromAnchors(60_000, 62_000, 80_000, 82_000))
        assertNull(NativePlayerSubtitles.syncFromAnchors(60_000, 60_000, 120_000, 200_000))
    }

    @Test
    fun bestMatchPicksTheSameNameAndNothingElse() {
        val m = NativePlayerSubtitleMemory
        val candidates = listOf(Candidate("English", "en"), Candidate("español", "es"), Candidate("Español", "es"))
        // Names match without regard to case, and the first equal candidate, index 1, wins over
        // index 2; no match or an empty list gives −1.
        assertEquals(1, m.bestMatch(Remembered("ESPAÑOL", "es"), candidates))
        assertEquals(-1, m.bestMatch(Remembered("Deutsch", "de"), candidates))
        assertEquals(-1, m.bestMatch(Remembered("English", "en"), emptyList()))
    }

    @Test
    fun exportRetimesTheCuesAndNamesTheFileSafely() {
        val cues = NativePlayerSubtitles.parse("1\n00:00:00,100 --> 00:00:00,400\nA\n\n2\n00:00:01,000 --> 00:00:02,000\nB\n\n" +
            "3\n00:00:10,000 --> 00:00:11,000\n<i>C</i>\n")
        // A ends at 400 × 1.1 − 1300 < 0 and is dropped; B's start of −200 is clamped to 0; C
        // becomes 9700–10800. The cues are numbered again from 1.
        assertEquals("1\n00:00:00,000 --> 00:00:00,900\nB\n\n2\n00:00:09,700 --> 00:00:10,800\n<i>C</i>\n\n",
            NativePlayerSubtitleExport.toSrt(cues, -1_300, 1.1))
        val e = NativePlayerSubtitleExport
        // A colon or slash becomes an underscore, and the trailing * in the label is dropped.
        assertEquals("Peli_ 2_3 - Español.srt", e.fileName("Peli: 2/3", "Español*"))
        // A blank title leaves only the label; a blank label leaves only the title; with neither,
        // the name is "subtitulo".
        assertEquals("Inglés.srt", e.fileName("  ", "Inglés"))
        assertEquals("Peli.srt", e.fileName("..Peli\t", " "))
        assertEquals("subtitulo.srt", e.fileName(null, "?"))
        // A long name is cut to 80 characters before ".srt".
        assertEquals("x".repeat(80) + ".srt", e.fileName("x".repeat(100), "y"))
    }

    companion object {
        /**
         * Hello from 1 s to 3 s; many tests check cue timing against these two values.
         */
        const val SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello\n"
        val SUBS = mapOf(
            "vtt" to "WEBVTT\n\n00:01.000 --> 00:02.500 align:start\nHola <b>mundo</b>\n\n00:04.000 --> 00:05.000\nAdiós\n",
            "ass" to "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, Italic\nStyle: Cursiva,Arial,-1\n\n" +
                "[Events]\nFormat: Layer, Start, End, Style, Text\nDialogue: 0,0:00:01.50,0:00:03.00,Cursiva,Línea uno\\Ndos\n",
            "sub" to "{1}{1}25\n{50}{100}Tercero|/cuarto\n",
        )
    }
}
