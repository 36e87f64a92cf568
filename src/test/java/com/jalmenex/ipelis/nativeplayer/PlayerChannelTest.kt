/*
 * Tests drive the native player screen the way Dart does: calls on the "imovie/native_player"
 * channel, then checks on the top activity, the events the host collected and the views shown in
 * the player's controls. Media comes from files written to the app's files directory, either a
 * silent WAV or a WebM built here byte by byte and decoded by a fake VP8 codec registered with
 * Robolectric's codec shadows. shown and tap find a control by its text or content description
 * anywhere in the controls' view tree, and tap lets the host settle after clicking. The last tests
 * call the request parser and the screen, back, mini-layout, zoom and orientation policies
 * directly with plain values.
 */
package com.jalmenex.ipelis.nativeplayer

import android.app.Instrumentation
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import com.jalmenex.ipelis.AppHost
import com.jalmenex.ipelis.MainActivity
import com.jalmenex.ipelis.OrientationPolicy
import com.jalmenex.ipelis.nativeplayer.NativePlayerMiniLayout.Area
import com.jalmenex.ipelis.nativeplayer.NativePlayerMiniLayout.Leaving
import com.jalmenex.ipelis.nativeplayer.NativePlayerMiniLayout.Size
import com.jalmenex.ipelis.nativeplayer.NativePlayerMiniLayout.Spot
import com.jalmenex.ipelis.nativeplayer.NativePlayerScreenPolicy.End
import com.jalmenex.ipelis.nativeplayer.NativePlayerScreenPolicy.Start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.nio.ByteBuffer

/** The player screen driven through the `imovie/native_player` channel, as Dart drives it. */
@RunWith(RobolectricTestRunner::class)
class PlayerChannelTest {
    private val host = AppHost()

    @After
    fun end() = host.shutdown()

    private fun call(method: String, args: Any? = null) = host.call("imovie/native_player", method, args)

    /** A silent WAV of [seconds], written to the app's files. */
    private fun wav(seconds: Int): String =
        File(host.app.filesDir, "tone$seconds.wav").apply { writeBytes(AppHost.silentWav(seconds)) }.path

    /**
     * Checks that the call answers "success null", then returns the activity that is now on top.
     */
    private fun open(vararg args: Pair<String, Any?>): NativePlayerActivity {
        assertEquals("success null", call("open", mapOf(*args)).toString())
        return host.top as NativePlayerActivity
    }

    /**
     * The payload maps of every event of this type, in arrival order.
     */
    private fun events(type: String) = host.events.filter { it.first == type }.map { it.second }
    /**
     * Waits up to 20 s for at least count events of the type.
     */
    private fun waitFor(type: String, count: Int = 1) = assertTrue(type, host.waitUntil(20_000) { events(type).size >= count })
    private fun playing(a: NativePlayerActivity) = assertTrue(host.waitUntil(20_000) { a.player?.isPlaying == true })

    /**
     * Depth first, each view before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The view of the controls with this text or description, or null when it is not shown. */
    private fun shown(a: NativePlayerActivity, label: String): View? = all(a.controls).firstOrNull {
        ((it as? TextView)?.text?.toString() == label || it.contentDescription == label) && it.visibility == View.VISIBLE
            && (it.parent as View).visibility != View.GONE
    }

    private fun tap(a: NativePlayerActivity, label: String) {
        // Fails the test with a null error when no shown view carries the label.
        shown(a, label)!!.performClick()
        host.settle()
    }

    @Test
    fun openStartsTheScreenWhichPlaysTheParkedRequestToTheEnd() {
        // Before any open, load is refused with not_open; open without a uri is refused, and the
        // app stays on top.
        assertEquals("not_open", call("load", mapOf("uri" to "x.wav")).error)
        assertEquals("error native_player_error: uri is required", call("open", mapOf("title" to "x")).toString())
        assertTrue(host.top is MainActivity)
        val a = open("uri" to wav(2), "title" to "Tono")
        // The screen has taken the request parked for it.
        assertNull(NativePlayerBus.pendingRequest)
        assertEquals("Tono", a.request!!.title)
        waitFor("ended")
        val types = host.events.map { it.first }
        // With progress events removed, distinct keeps the order in which each type first
        // appeared.
        assertEquals(listOf("buffering", "initialized", "ended"), types.filter { it != "progress" }.distinct())
        // A 2 s WAV reports a duration of 2000 ms.
        assertEquals(2000L, events("initialized").single()["durationMs"])
        assertTrue(host.waitUntil(3_000) { events("progress").any { it["positionMs"] as Long > 0 } })
    }

    @Test
    fun openOrLoadWhileOpenReloadsTheScreenThatIsOpen() {
        val a = open("uri" to wav(1), "title" to "Uno")
        waitFor("initialized")
        // A second open reuses the screen already showing rather than starting another.
        assertSame(a, open("uri" to wav(2), "title" to "Dos"))
        waitFor("initialized", 2)
        assertEquals(2000L, events("initialized")[1]["durationMs"])
        assertEquals("success null", call("load", mapOf("uri" to wav(3), "title" to "Tres")).toString())
        waitFor("initialized", 3)
        assertEquals(3000L, events("initialized")[2]["durationMs"])
        assertSame(a, host.top)
        assertTrue(shown(a, "Tres") != null)
    }

    @Test
    fun aBadSourceReportsAnErrorAndTheFailedBoxOffersRetrySourceAndBack() {
        // A path that does not exist fails to play; hasSources lets the failed box offer "Fuente".
        val a = open("uri" to File(host.app.filesDir, "missing.wav").path, "hasSources" to true)
        waitFor("error")
        assertTrue(shown(a, "No se pudo reproducir este archivo") != null)
        // Retrying the same missing file fails again, so each retry adds one error.
        tap(a, "Reintentar")
        waitFor("error", 2)
        assertEquals("success null", call("retry").toString())
        waitFor("error", 3)
        // Choosing a source sends a "sources" command and shows the app.
        tap(a, "Fuente")
        assertEquals("sources", events("command").single()["name"])
        assertTrue(host.top is MainActivity)
        // After resume, "Volver" closes the screen, which emits "closed" and leaves no current
        // playback.
        call("resume")
        tap(a, "Volver")
        waitFor("closed")
        assertNull(NativePlayback.current())
    }

    @Test
    fun statusMessageTorrentStatsAndEpisodeStepsShowOnTheScreen() {
        val a = open("uri" to wav(5), "torrent" to true, "managed" to true)
        call("status", mapOf("phase" to "loading", "message" to "Cargando", "detail" to "Servidor 2"))
        assertTrue(shown(a, "Cargando") != null && shown(a, "Servidor 2") != null)
        call("status", mapOf("phase" to "none"))
        assertNull(shown(a, "Cargando"))
        // The app retries what it manages.
        call("status", mapOf("phase" to "failed", "message" to "Sin conexión"))
        // When the app manages the playback, the failed box offers no "Fuente".
        assertNull(shown(a, "Fuente"))
        // With managed playback, the tap sends a "retry" command, the first command in the list
        // checked below.
        tap(a, "Reintentar")
        call("message", mapOf("text" to "Hola"))
        assertTrue(shown(a, "Hola") != null)
        call("torrentStats", mapOf("seeders" to 3, "leechers" to 1, "speedBytes" to 512_000, "fileBytes" to 1_048_576, "totalBytes" to 2_097_152L))
        // 512,000 B/s ÷ 1024 = 500 KB/s; 1,048,576 bytes = 1.0 MiB and 2,097,152 bytes = 2.0 MiB.
        assertTrue(shown(a, "Semillas 3 · Leechers 1 · ↓ 500 KB/s · 1.0 MiB de 2.0 MiB") != null)
        call("torrentStats", mapOf("known" to 9))
        // With only a count of known peers, the line reads as a search for peers.
        assertTrue(shown(a, "Buscando pares… (9 conocidos)") != null)
        // No episode buttons show until episodeSteps says which steps exist.
        assertNull(shown(a, "Episodio anterior"))
        call("episodeSteps", mapOf("hasPrevious" to true, "hasNext" to false))
        // hasNext false leaves the next-episode button hidden.
        assertNull(shown(a, "Episodio siguiente"))
        tap(a, "Episodio anterior")
        // The retry command has no delta; the previous-episode step is −1.
        assertEquals(listOf("retry" to null, "episodeStep" to -1), events("command").map { it["name"] to it["delta"] })
    }

    @Test
    fun showAppFrontEpisodesResumeAndCloseMoveBetweenTheScreenAndTheApp() {
        // A WebM of video alone plays on the player's own clock, so isPlaying becomes true.
        val a = open("uri" to webm(20), "hasEpisodes" to true)
        playing(a)
        // showApp puts the app on top and pauses the screen's player.
        call("showApp")
        assertTrue(host.top is MainActivity)
        assertFalse(a.player!!.isPlaying)
        // front brings the screen back without resuming, so the test restarts playback itself.
        call("front")
        assertSame(a, host.top)
        a.player!!.play()
        // "Episodios" sends a command, shows the app and clears playWhenReady; resume then brings
        // back both screen and playback.
        tap(a, "Episodios")
        assertEquals("episodes", events("command").single()["name"])
        assertTrue(host.top is MainActivity)
        assertFalse(a.player!!.playWhenReady)
        call("resume")
        assertSame(a, host.top)
        playing(a)
        // close finishes the screen and returns to the app.
        call("close")
        waitFor("closed")
        assertTrue(host.top is MainActivity && a.isDestroyed)
    }

    /** A two-finger pinch on [v] around its centre, the fingers [spans] px apart in turn. */
    private fun pinch(v: View, vararg spans: Float) {
        val cx = v.width / 2f
        val cy = v.height / 2f
        // Pointer 0 sits span/2 left of the centre and pointer 1 span/2 right of it, so the
        // fingers are span apart; all times are 0.
        fun event(action: Int, span: Float, pointers: Int = 2) = MotionEvent.obtain(
            0, 0, action, pointers,
            Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(pointers) { MotionEvent.PointerCoords().apply { x = cx + (if (it == 0) -span else span) / 2; y = cy; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0,
        )
        // Pointer index 1, placed in the action's index bits, so the second finger is the one
        // going down and up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // One finger down, the second down at the first span, a move for each span, then the
        // second and the first lift at the last span.
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, spans.first(), 1))
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, spans.first()))
        for (span in spans) v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, span))
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, spans.last()))
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, spans.last(), 1))
    }

    @Test
    fun controlsPlaySeekSkipSourcesZoomImageModeLockAndBack() {
        val a = open("uri" to webm(30), "hasSources" to true)
        playing(a)
        tap(a, "Play / pause")
        assertFalse(a.player!!.playWhenReady)
        tap(a, "Play / pause")
        playing(a)
        // From 20 s, −10 lands near 10 s and +10 back near 20 s, within a 1 s tolerance.
        a.onSeekTo(20_000)
        tap(a, "−10")
        assertTrue(shown(a, "−10 s") != null)
        assertEquals(10_000.0, a.player!!.currentPosition.toDouble(), 1000.0)
        tap(a, "+10")
        assertTrue(shown(a, "+10 s") != null)
        assertEquals(20_000.0, a.player!!.currentPosition.toDouble(), 1000.0)
        tap(a, "Fuente")
        assertEquals("sources", events("command").single()["name"])
        call("front")

        val surface = a.playerView.videoSurfaceView!!
        // Spreading the fingers from 200 to 360 px leaves the surface at 1.5× and shows the zoom
        // label.
        pinch(a.playerView, 200f, 240f, 360f)
        assertEquals(1.5f, surface.scaleX, 0.01f)
        assertTrue(shown(a, "Zoom 150 %") != null)
        // Switching to the cropping resize mode drops the pinch zoom back to 1×.
        a.onResizeMode()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.playerView.resizeMode)
        assertTrue(shown(a, "Recortar") != null)
        assertEquals(1f, surface.scaleX)

        // While locked, a pinch leaves the scale at 1×, and back shows the lock reminder instead
        // of finishing.
        a.onLock()
        pinch(a.playerView, 200f, 240f, 360f)
        assertEquals(1f, surface.scaleX)
        a.onBackPressed()
        host.settle()
        assertFalse(a.isFinishing)
        assertTrue(shown(a, "Pantalla bloqueada · mantén pulsado para desbloquear") != null)
        // Held, it unlocks; back then leaves.
        val down = SystemClock.uptimeMillis()
        // A press held for 800 ms unlocks the screen; the next back closes it.
        a.playerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        host.waitMs(800)
        a.playerView.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, 50f, 50f, 0))
        a.onBackPressed()
        host.settle()
        waitFor("closed")
        assertTrue(a.isDestroyed && host.top is MainActivity)
    }

    @Test
    fun minimizeHandsTheVideoToTheMiniWindowOnTheHost() {
        val a = open("uri" to webm(30))
        playing(a)
        // minimize answers true, announces the mini window, destroys the screen and leaves one
        // mini window in the app's view tree with the same player still playing.
        assertEquals(true, call("minimize").value)
        assertEquals(true, events("mini").single()["showing"])
        assertTrue(a.isDestroyed && host.top is MainActivity)
        assertEquals(true, call("isMini").value)
        val window = all(host.main.window.decorView).filterIsInstance<NativePlayerMiniWindow>().single()
        val player = NativePlayback.current()!!.player!!
        assertTrue(player.isPlaying)

        // Kept clear of the given area, with the margin between them.
        fun clear() = window.y + window.height + 12 <= 200 || window.y >= 412
        assertFalse(clear())
        // The area is given as a list of four numbers per rectangle.
        call("miniLayout", mapOf("keepClear" to listOf(listOf(0, 200, 320, 400)), "bottomInset" to 0))
        // Gives the window time to move clear.
        host.waitMs(300)
        assertTrue(clear())

        // An ad pauses the mini player; when the ad ends, playback resumes.
        call("adShowing", true)
        assertFalse(player.isPlaying)
        call("adShowing", false)
        assertTrue(host.waitUntil(5_000) { player.isPlaying })
        call("miniLayout", mapOf("keepClear" to emptyList<Any>()))

        // expand opens the screen again with the same player instance and announces that the mini
        // window is gone.
        call("expand")
        val screen = host.top as NativePlayerActivity
        assertEquals(listOf(true, false), events("mini").map { it["showing"] })
        assertEquals(false, call("isMini").value)
        assertSame(player, screen.player)
    }

    /** An EBML element: [id], an 8-byte size, [body]. */
    private fun el(id: Long, vararg body: ByteArray): ByteArray {
        // Concatenates the bodies in order.
        val data = body.fold(ByteArray(0), ByteArray::plus)
        // The ID's four bytes, big-endian, without leading zeros: 0xA3 gives one byte, 0x1A45DFA3
        // four.
        val idBytes = (3 downTo 0).map { (id shr 8 * it).toByte() }.dropWhile { it == 0.toByte() }
        // The size as an 8-byte EBML varint: 1 shl 56 sets the length marker in the first byte, so
        // size 5 becomes 01 00 00 00 00 00 00 05.
        return (idBytes + (7 downTo 0).map { (data.size.toLong() or (1L shl 56) shr 8 * it).toByte() }).toByteArray() + data
    }

    /**
     * An element whose body is the value as a 4-byte big-endian integer.
     */
    private fun num(id: Long, v: Int) = el(id, ByteBuffer.allocate(4).putInt(v).array())

    /**
     * A seekable WebM of [seconds] of 320x180 VP8 frames, 10 a second, and a fake VP8 decoder that passes them through.
     * Video alone plays on the player's clock: Robolectric's audio output takes any audio at once.
     */
    private fun webm(seconds: Int): String {
        // Each Matroska SimpleBlock is 0x81 (track 1), a signed 16-bit timecode of it × 100 ms,
        // 0x80 (keyframe) and one byte of payload; that timecode limits the video to under 33 s.
        val frames = Array(seconds * 10) { el(0xA3, byteArrayOf(-127, (it * 100 shr 8).toByte(), (it * 100).toByte(), -128, 1)) }
        val video = el(0xE0, num(0xB0, 320), num(0xBA, 180))
        val track = el(0xAE, num(0xD7, 1), num(0x73C5, 1), num(0x83, 1), el(0x86, "V_VP8".toByteArray()), video)
        // With a timecode scale of 1,000,000 ns, the Duration is in milliseconds, written as the
        // 4-byte float bits of seconds × 1000.
        val head = el(0x1549A966, num(0x2AD7B1, 1_000_000), num(0x4489, (seconds * 1000f).toRawBits())) + el(0x1654AE6B, track)
        // One cue at time 0 for track 1, pointing at a cluster offset; the cue's size does not
        // depend on that offset, so head plus cues(0) gives the cluster's position.
        fun cues(at: Int) = el(0x1C53BB6B, el(0xBB, num(0xB3, 0), el(0xB7, num(0xF7, 1), num(0xF1, at))))
        // The EBML header with DocType "webm", then a segment of info and tracks, cues, and one
        // cluster at timecode 0 holding every frame.
        val bytes = el(0x1A45DFA3, el(0x4282, "webm".toByteArray())) +
            el(0x18538067, head, cues(head.size + cues(0).size), el(0x1F43B675, num(0xE7, 0), *frames))
        val mime = MediaFormat.MIMETYPE_VIDEO_VP8
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(false)
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080)).setColorFormats(intArrayOf(0x7F420888))
            .setProfileLevels(arrayOf()).build()
        // Registers a VP8 decoder with the shadowed codec list so the player can pick one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.vp8").setCapabilities(caps).build())
        // The fake decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        return File(host.app.filesDir, "video.webm").apply { writeBytes(bytes) }.path
    }

    @Test
    fun leavingTheHostWhileTheMiniPlaysFloatsItWhereTheDeviceHasPictureInPicture() {
        val a = open("uri" to webm(30))
        playing(a)
        call("minimize")
        val window = all(host.main.window.decorView).filterIsInstance<NativePlayerMiniWindow>().single()
        // The system's part: the window's texture gets its surface, and the video its size.
        window.texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 320, 180)
        val player = NativePlayback.current()!!.player!!
        assertTrue(host.waitUntil(5_000) { player.videoSize.width == 320 })
        // Runs the user-leaving callback on the host and reports whether that put it in
        // picture-in-picture.
        val leave = { Instrumentation().callActivityOnUserLeaving(host.main); host.main.isInPictureInPictureMode }
        // Without the picture-in-picture feature nothing floats; with it, a paused player still
        // does not float, but a playing one does.
        assertFalse(leave())
        shadowOf(host.app.packageManager).setSystemFeature("android.software.picture_in_picture", true)
        player.pause()
        assertFalse(leave())
        player.play()
        assertTrue(leave())
        // Entering picture-in-picture stretches the mini window across its parent.
        host.main.onPictureInPictureModeChanged(true, host.main.resources.configuration)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.layoutParams.width)
    }

    @Test
    fun requestFromMapFallsBackFieldByFieldAndRoundTrips() {
        // A uri that is not a string rejects the whole request.
        assertNull(NativePlayerRequest.fromMap(mapOf("title" to "x", "uri" to 5)))
        val r = NativePlayerRequest.fromMap(mapOf(
            "uri" to "u", "formatHint" to "HLS", "startPositionMs" to -5, "buffer" to mapOf("maxBufferMs" to 90_000.9),
            "headers" to mapOf("A" to "1", "B" to 2), "accent" to listOf(0xFFF2345BL, "x", 0xFF000000L),
            "subtitles" to listOf("x", mapOf("label" to "no uri"), mapOf("uri" to "s.srt", "selectedByDefault" to true)),
            "sources" to listOf("a", null), "volumeBoost" to 9, "artwork" to "file:/a.jpg", "subtitleColor" to 0xFFFFFFFFL,
            "preferredAudioLanguages" to listOf(" es ", "", 3),
        ))!!
        // The format hint is lowercased, a negative start becomes 0, 90,000.9 ms is cut to 90,000,
        // the unset minimum is 25,000, and a header with a non-string value is dropped.
        assertEquals(listOf("hls", 0L, 90_000, 25_000, mapOf("A" to "1")), listOf(r.formatHint, r.startPositionMs, r.buffer.maxBufferMs, r.buffer.minBufferMs, r.headers))
        // Entries that are not maps or have no uri are dropped.
        assertEquals(listOf(NativePlayerRequest.Subtitle("s.srt", null, null, null, true)), r.subtitles)
        // Non-numeric accent colours are skipped.
        assertEquals(listOf(0xFFF2345B.toInt(), 0xFF000000.toInt()), r.accent)
        // A null source becomes "", a boost of 9 is capped at 4, a file: artwork is dropped,
        // 0xFFFFFFFF wraps to −1 as an Int, and languages are trimmed, with blanks and non-strings
        // dropped.
        assertEquals(listOf(listOf("a", ""), 4f, null, -1, listOf("es")), listOf(r.sources, r.volumeBoost, r.artwork, r.subtitleColor, r.preferredAudioLanguages))
        // toMap and fromMap round-trip to an equal request.
        assertEquals(r, NativePlayerRequest.fromMap(r.toMap()))
        // A single accent colour falls back to the default list, and a NaN boost to 1.
        val low = NativePlayerRequest.fromMap(mapOf("uri" to "u", "accent" to listOf(1), "volumeBoost" to Double.NaN))!!
        assertEquals(listOf(NativePlayerRequest.DEFAULT_ACCENT, 1f), listOf(low.accent, low.volumeBoost))
    }

    @Test
    fun screenPolicyLoadsAdoptsBouncesOrLeavesAndEndsOnlyWhatItHeld() {
        val p = NativePlayerScreenPolicy
        assertEquals(Start.LOAD, p.onCreate(true, true, true, false, true))
        assertEquals(Start.LEAVE, p.onCreate(false, false, false, true, false))
        assertEquals(Start.ADOPT, p.onCreate(false, true, true, true, true))
        assertEquals(Start.BOUNCE_TO_APP, p.onCreate(false, true, true, false, false))
        assertEquals(Start.ADOPT, p.onCreate(false, true, false, true, false))
        assertEquals(Start.LEAVE, p.onCreate(false, true, false, true, true))
        // With a false first argument onDestroy does nothing; with true, the second argument picks
        // keeping playback over ending it.
        assertEquals(
            listOf(End.NOTHING, End.KEEP_PLAYING, End.END_PLAYBACK),
            listOf(p.onDestroy(false, true), p.onDestroy(true, true), p.onDestroy(true, false)),
        )
    }

    @Test
    fun backClosesAnOpenSheetBeforeRemindingOfTheLock() {
        // With a sheet open, back closes it first, even while locked.
        assertEquals(NativePlayerBackPolicy.Action.CLOSE_SHEET, NativePlayerBackPolicy.decide(true, true))
    }

    @Test
    fun miniLayoutFloatsOnlyAPlayingPictureAndRestsClearOfTheGivenAreas() {
        val l = NativePlayerMiniLayout
        // go is the one passing case: flipping any single flag, as below, stops the picture from
        // floating.
        val go = Leaving(true, true, false, false, false, false)
        assertTrue(l.floats(go))
        listOf(go.copy(playing = false), go.copy(hasPicture = false), go.copy(backgroundAudio = true),
            go.copy(television = true), go.copy(adShowing = true), go.copy(launchingAnother = true),
        ).forEach { assertFalse("$it", l.floats(it)) }
        // Shapes wider or taller than 2.39:1 are capped at it (3000×1000 gives 239×100), and a
        // zero side falls back to 16:9.
        assertEquals(listOf(239 to 100, 100 to 239, 1920 to 1080, 16 to 9),
            listOf(l.pictureShape(3000, 1000), l.pictureShape(1000, 3000), l.pictureShape(1920, 1080), l.pictureShape(0, 5)))
        val size = l.size(null)
        // The default size, also used for a negative or NaN scale; scales of 2 and 9 give the same
        // capped size.
        assertEquals(Size(208f, 117f), size)
        assertEquals(listOf(size, size), listOf(l.size(-1f), l.size(Float.NaN)))
        assertEquals(l.size(2f), l.size(9f))
        val area = Area(0f, 0f, 400f, 300f)
        // In a 400×300 area the default spot is the bottom trailing corner with a 12 px margin:
        // 400 − 208 − 12 = 180 and 300 − 117 − 12 = 171; right-to-left moves it to x = 12, and a
        // spot off the top is pulled in to 12, 12.
        assertEquals(Spot(180f, 171f), l.rest(null, size, area))
        assertEquals(Spot(12f, 171f), l.rest(null, size, area, rightToLeft = true))
        assertEquals(Spot(12f, 12f), l.rest(Spot(10f, -50f), size, area))
        // Moved above a bar at the bottom, below one at the top.
        assertEquals(Spot(180f, 21f), l.rest(null, size, area, listOf(Area(0f, 150f, 400f, 300f))))
        assertEquals(Spot(180f, 112f), l.rest(Spot(300f, 20f), size, area, listOf(Area(0f, 0f, 400f, 100f))))
    }

    @Test
    fun zoomStaysBetweenOneAndTheLimitAndKeepsTheImageInTheFrame() {
        val z = NativePlayerZoom()
        // At 2× in a 400×300 frame, translation stays within ±200 horizontally and ±150
        // vertically, so moving by 500 and −500 clamps to 200 and −150.
        z.pinch(2f, 100f, 0f, 0f, 0f, 400f, 300f)
        assertEquals(listOf(2f, -100f, 0f), listOf(z.scale, z.translationX, z.translationY))
        z.pinch(1f, 0f, 0f, 500f, -500f, 400f, 300f)
        assertEquals(listOf(200f, -150f), listOf(z.translationX, z.translationY))
        // A factor of 10 is capped at 4×.
        z.pinch(10f, 0f, 0f, 0f, 0f, 400f, 300f)
        assertEquals("Zoom 400 %", z.label())
        // A factor far below 1 returns to 1× and resets the translation.
        z.pinch(0.01f, 0f, 0f, 0f, 0f, 400f, 300f)
        assertTrue(z.scale == 1f && z.translationX == 0f && z.translationY == 0f)
        z.pinch(1.1f, 0f, 0f, 0f, 0f, 400f, 300f)
        // Ending a gesture at 1.1× snaps back to 1×, but at 1.2× the zoom stays.
        z.end()
        assertEquals(1f, z.scale)
        z.pinch(1.2f, 0f, 0f, 0f, 0f, 400f, 300f)
        z.end()
        assertTrue(z.isZoomed)
    }

    @Test
    fun orientationIsLandscapeOnTvFreeOnTabletsAndPortraitOnPhones() {
        val o = OrientationPolicy
        // crossesTabletLine is true only when one width is below 600 and the other at or above it.
        assertEquals(listOf(true, true, false, false),
            listOf(o.crossesTabletLine(599, 600), o.crossesTabletLine(700, 400), o.crossesTabletLine(400, 599), o.crossesTabletLine(600, 900)))
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, o.requestedOrientation(true, 900))
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, o.requestedOrientation(false, 600))
        // The app starts in portrait on the default screen; a smallest width of 700 dp frees the
        // orientation.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, host.main.requestedOrientation)
        host.main.onConfigurationChanged(Configuration(host.main.resources.configuration).apply { smallestScreenWidthDp = 700 })
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, host.main.requestedOrientation)
    }
}
