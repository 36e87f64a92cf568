/*
 * Exercises the native player's parts under Robolectric: opening through the imovie/native_player
 * channel, the media notification and foreground service, the volume-boost processor, adaptive
 * track picks, Widevine pssh injection, audio-language order, quality labels and decoder fallback.
 * Playback tests open a request through a fresh AppHost kept in host, wait until
 * NativePlayback.current() has a screen, and rely on end() to shut the host and MockWebServer
 * after each test. DRM tests build MP4 init segments byte by byte with box, ints and init, then
 * compare them with boxes the code under test builds or injects.
 */
package com.jalmenex.ipelis.nativeplayer

import android.app.Notification
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.PlaceholderDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.jalmenex.ipelis.AppHost
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MediaPlaybackTest {
    /**
     * One mock origin per test instance; each response is queued before the player asks for it.
     */
    private val server = MockWebServer()
    /**
     * Set by open, so end can shut down the host of whichever test made one.
     */
    private var host: AppHost? = null

    @After
    fun end() {
        host?.shutdown()
        server.shutdown()
    }

    /** Opens a request from the Dart side and waits for its player and screen. */
    private fun open(vararg args: Pair<String, Any?>): NativePlayback {
        // Each call makes a new host and overwrites the field, so end only shuts the last one.
        val host = AppHost().also { host = it }
        host.call("imovie/native_player", "open", mapOf("title" to "Film", "subtitle" to "Ep 1", *args))
        // The open call returns before the player exists; waiting for a screen is what makes the
        // callers' player!! and screen safe to dereference.
        assertTrue(host.waitUntil(5_000) { NativePlayback.current()?.screen != null })
        return NativePlayback.current()!!
    }

    /** A source whose server never answers: the player stays buffering. */
    private fun hanging(): String {
        // NO_RESPONSE keeps the connection open without a reply, so playback never gets past
        // buffering while a test inspects state.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        return server.url("/v.mp4").toString()
    }

    @Test
    fun drmRequestConfiguresWidevineAndInjectsThePssh() {
        // The served body is the test init segment with no pssh in it, so the player can only find
        // Widevine init data if the data source injects it.
        server.enqueue(MockResponse().setBody(Buffer().write(init())))
        val license = server.url("/license").toString()
        val exo = open("uri" to server.url("/v.mp4").toString(), "drmLicenseUrl" to license).player!!
        val drm = exo.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals(license, drm.licenseUri.toString())
        // Tracks appear only once the extractor has parsed moov from the served init segment.
        assertTrue(host!!.waitUntil(5_000) { !exo.currentTracks.isEmpty })
        // The extractor read the pssh the data source patched into moov: one KID, scheme cenc.
        val scheme = exo.currentTracks.groups.single().getTrackFormat(0).drmInitData!!.get(0)
        assertEquals(C.WIDEVINE_UUID, scheme.uuid)
        // The expected pssh is built by the same psshBox the injector uses, with the KID from
        // init's tenc.
        assertArrayEquals(NativePlayerDrm.psshBox(listOf(KID), "cenc"), scheme.data)
    }

    private fun pcm16(vararg samples: Int) =
        ByteBuffer.allocateDirect(2 * samples.size).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) }; flip() }

    private fun boost(gain: Float, encoding: Int) = NativePlayerVolumeBoost().apply {
        this.gain = gain
        // Calling flush after configure makes the processor take on the new format before any
        // input is queued.
        configure(AudioFormat(48_000, 1, encoding)); flush()
    }

    private fun NativePlayerVolumeBoost.shorts(vararg samples: Int): List<Int> {
        queueInput(pcm16(*samples))
        val out = getOutput().order(ByteOrder.LITTLE_ENDIAN)
        // Two bytes a sample, so remaining/2 shorts are read back.
        return List(out.remaining() / 2) { out.short.toInt() }
    }

    @Test
    fun volumeBoostGainsPcmWithASoftKneeAndGainOnePassesThrough() {
        val samples = intArrayOf(1000, -1000, 32767, -32768, 12345)
        // Gain 1 returns every sample unchanged, including both extremes.
        assertEquals(samples.toList(), boost(1f, C.ENCODING_PCM_16BIT).shorts(*samples))
        val out = boost(2f, C.ENCODING_PCM_16BIT).shorts(1000, -1000, 16000, 32767)
        // Below the knee (0.6 of full scale) the gain is plain; above it the peak bends under full scale.
        listOf(2000, -2000, 29305, 32743).zip(out).forEach { (want, got) -> assertEquals(want.toDouble(), got.toDouble(), 1.0) }
    }

    /**
     * Reads NativePlayerService's static instance field by reflection; it is non-null while the
     * service is held.
     */
    private fun serviceHeld(): NativePlayerService? =
        NativePlayerService::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as NativePlayerService?

    @Test
    fun backgroundRequestPostsTheMediaNotificationAndHoldsTheService() {
        // The hanging source keeps playback from ever ending, so the notification and service
        // state hold still while they are checked.
        open("uri" to hanging(), "background" to true)
        val host = host!!
        assertTrue(host.waitUntil(5_000) { serviceHeld() != null })
        // Exactly one notification is expected, and it carries the title and subtitle sent by
        // open.
        val n = host.notifications.values.single()
        assertEquals("Film", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Ep 1", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(n.actions.map { it.title }.toString(), n.actions.any { it.title == "Pause" })
        // The service runs in the foreground with the same notification id the host recorded.
        assertEquals(host.notifications.keys.single(), shadowOf(serviceHeld()).lastForegroundNotificationId)
        assertFalse(shadowOf(serviceHeld()).isForegroundStopped)
        // Paused, the notification stays (offering Play) but no longer holds the service.
        NativePlayback.current()!!.player!!.pause()
        // Pausing does not release the service within the call, so the test polls until it does.
        assertTrue(host.waitUntil(2_000) { serviceHeld() == null })
        assertTrue(host.notifications.values.single().actions.any { it.title == "Play" })
        NativePlayback.current()!!.player!!.play()
        assertTrue(host.waitUntil(2_000) { serviceHeld() != null })
        val service = shadowOf(serviceHeld())
        // Close stops the foreground, clears instance and cancels the notification before it
        // returns; the next checks do not wait.
        host.call("imovie/native_player", "close")
        assertTrue(service.isForegroundStopped)
        assertNull(serviceHeld())
        assertTrue(host.notifications.isEmpty())
        // A release that overtakes the start still lets the service go foreground, then it stops.
        NativePlayerService.hold(host.app, 9, n)
        NativePlayerService.release()
        // settle runs the pending start: the service still goes foreground before it stops, and
        // the notification stays posted under id 9.
        host.settle()
        assertNull(serviceHeld())
        assertEquals(setOf(9), host.notifications.keys)
    }

    /**
     * A bandwidth meter that always reports the same estimate and never notifies listeners, so
     * each pick depends only on estimate.
     */
    private class Meter(val estimate: Long) : BandwidthMeter {
        override fun getBitrateEstimate() = estimate
        override fun getTransferListener() = null
        override fun addEventListener(handler: android.os.Handler, listener: BandwidthMeter.EventListener) {}
        override fun removeEventListener(listener: BandwidthMeter.EventListener) {}
    }

    /**
     * Four H.264 rungs set by peak bitrate only, so Format.bitrate reads back the peak; height is
     * bitrate/5000, for example 300 for 1.5M.
     */
    private val rungs = listOf(500_000, 1_500_000, 3_000_000, 6_000_000).map {
        Format.Builder().setPeakBitrate(it).setHeight(it / 5_000).setSampleMimeType("video/avc").build()
    }

    /**
     * A chunk that reports itself fully loaded, spanning 0 to 4,000,000 µs in the given format;
     * picks queues it as media already downloaded.
     */
    private fun chunk(format: Format) = object : MediaChunk(PlaceholderDataSource.INSTANCE, DataSpec(Uri.EMPTY), format, 0, null, 0, 4_000_000, 0) {
        override fun isLoadCompleted() = true
        override fun cancelLoad() {}
        override fun load() {}
    }

    /** The first pick after a chunk of [downloaded] arrived, then the pick of a later update. */
    private fun picks(estimate: Long, downloaded: Format?): List<Int> {
        // One selection over all four rungs (indices 0 to 3), fed the fixed meter.
        val selection = NativePlayerAdaptive.Factory().createTrackSelections(
            arrayOf(ExoTrackSelection.Definition(TrackGroup(*rungs.toTypedArray()), 0, 1, 2, 3)),
            Meter(estimate), MediaSource.MediaPeriodId(Any()), Timeline.EMPTY,
        )[0]!!
        // Without a downloaded format the queue is empty.
        val queue = listOfNotNull(downloaded?.let(::chunk))
        return List(2) {
            // Position 0 with 30 s buffered and empty chunk iterators, run twice so the list holds
            // the first pick and a later one.
            selection.updateSelectedTrack(0, 30_000_000, C.TIME_UNSET, queue, Array(4) { MediaChunkIterator.EMPTY })
            selection.selectedFormat.bitrate
        }
    }

    @Test
    fun adaptiveFirstPickIsCappedByTheDownloadedChunk() {
        // At 20 Mbps the first pick stays at the downloaded 1.5M rung, and the next update climbs
        // to 6M.
        assertEquals(listOf(1_500_000, 6_000_000), picks(20_000_000, rungs[1]))
    }

    @Test
    fun adaptiveCapAloneDecidesUntilTheSpeedIsMeasured() {
        // 1 Mbps is the unmeasured initial estimate: media3 alone would take 500k, the cap lets 1.5M.
        assertEquals(listOf(1_500_000, 1_500_000), picks(1_000_000, rungs[1]))
        // Without a downloaded chunk there is no cap, and the 1 Mbps estimate keeps the lowest
        // rung.
        assertEquals(listOf(500_000, 500_000), picks(1_000_000, null))
    }

    @Test
    fun psshGoesLastIntoMoovOnceAndOnlyIntoInitsWithoutWidevine() {
        // init() holds one enca track whose tenc carries KID under cenc and has no pssh.
        val plain = init()
        // Only the real tenc counts: the enca size (0x74) before "enca" spells "tenc" too.
        assertEquals(listOf(KID.toList()), NativePlayerDrm.keyIds(plain).map { it.toList() })
        // A non-null result is the patched copy; null means the input was left as it is.
        val patched = NativePlayerDrm.injectWidevinePssh(plain)!!
        val pssh = NativePlayerDrm.psshBox(listOf(KID), "cenc")
        // ftyp here is 8 header bytes plus three 4-byte fields, 20 bytes, so moov's size field
        // starts at offset 20.
        val moov = ByteBuffer.wrap(plain).getInt(20)
        // moov grows by exactly the pssh size, and the pssh is placed at moov's end, just before
        // mdat.
        assertEquals(moov + pssh.size, ByteBuffer.wrap(patched).getInt(20))
        assertArrayEquals(pssh, patched.copyOfRange(20 + moov, 20 + moov + pssh.size))
        assertArrayEquals(box("mdat"), patched.copyOfRange(patched.size - 8, patched.size))
        // A second injection finds the Widevine pssh already present and returns null.
        assertNull(NativePlayerDrm.injectWidevinePssh(patched))
        // Another system's pssh is no Widevine one; repeated KIDs are named once.
        val otherSystem = box("pssh", ints(0), ByteArray(16) { 7 }, ints(0))
        val kid2 = KID.reversedArray()
        // The extra boxes go at the end of moov, after the trak: the foreign pssh, a tenc for
        // kid2, then a tenc repeating KID, all under cbcs.
        val other = init(scheme = "cbcs", extra = otherSystem + box("tenc", ints(0, 0x108), kid2) + box("tenc", ints(0, 0x108), KID))
        val header = NativePlayerDrm.widevineHeader(listOf(KID, kid2), "cbcs")
        assertArrayEquals(byteArrayOf(0x12, 16, *KID, 0x12, 16, *kid2, 0x48, 0xf3.toByte(), 0xc6.toByte(), 0x89.toByte(), 0x9b.toByte(), 6), header)
        val injected = NativePlayerDrm.injectWidevinePssh(other)!!
        // keyIds follows file order, with the track's KID first and kid2 next, and drops the later
        // KID; the pssh takes 32 bytes plus the header and ends just before the 8-byte mdat.
        assertArrayEquals(NativePlayerDrm.psshBox(listOf(KID, kid2), "cbcs"), injected.copyOfRange(injected.size - 8 - 32 - header.size, injected.size - 8))
        // One KID and no scheme give a 50-byte box: 32 plus an 18-byte header.
        assertEquals(32 + 18, NativePlayerDrm.psshBox(listOf(KID), null).size)
        // Not an init segment: no ftyp first, no tenc, or too large to be one.
        assertNull(NativePlayerDrm.injectWidevinePssh(plain.copyOfRange(20, plain.size)))
        // ftyp and moov, but no tenc anywhere.
        assertNull(NativePlayerDrm.injectWidevinePssh(box("ftyp", "isom".toByteArray(), ints(0)) + box("moov", box("mvhd", ints(0)))))
        // A free box with a MAX_INIT_BYTES payload pushes the whole past the size limit.
        val large = plain + box("free", ByteArray(NativePlayerDrm.MAX_INIT_BYTES))
        assertNull(NativePlayerDrm.injectWidevinePssh(large))
        // The data source passes such a body through whole: open reports its full length and the
        // reads return the same bytes.
        val source = NativePlayerDrm.InjectingDataSource(ByteArrayDataSource(large))
        assertEquals(large.size.toLong(), source.open(DataSpec(Uri.EMPTY)))
        assertArrayEquals(large, DataSourceUtil.readToEnd(source))
    }

    @Test
    fun volumeBoostFloatPathKeepsSignAndOtherEncodingsStayInactive() {
        // Float samples are scaled by the gain and then bent at the same 0.6 knee as 16-bit ones.
        val boost = boost(3f, C.ENCODING_PCM_FLOAT)
        boost.queueInput(ByteBuffer.allocateDirect(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.1f).putFloat(0.5f).putFloat(-0.5f).flip() as ByteBuffer)
        val out = boost.getOutput().order(ByteOrder.LITTLE_ENDIAN)
        // 0.1 × 3 = 0.3 stays under the knee and comes out unbent.
        assertEquals(0.3f, out.float, 1e-6f)
        val loud = out.float
        // 0.5 × 3 = 1.5, which is 0.9 over the knee, so it comes out as 0.6 + 0.4·tanh(0.9/0.4) ≈
        // 0.991.
        assertEquals(0.6 + 0.4 * kotlin.math.tanh(0.9 / 0.4), loud.toDouble(), 1e-5)
        // −0.5 comes out as the exact negative of the boosted +0.5.
        assertEquals(-loud, out.float)
        // Full scale at the top gain bends to full scale, sign kept, no wrap-around.
        assertEquals(listOf(32767, -32767), boost(4f, C.ENCODING_PCM_16BIT).shorts(32767, -32768))
        // 24-bit PCM is not handled, so the processor reports itself inactive.
        assertFalse(NativePlayerVolumeBoost().apply { configure(AudioFormat(48_000, 2, C.ENCODING_PCM_24BIT)) }.isActive)
    }

    @Test
    fun audioLanguagesPutTheRememberedFirstAndDropBlanksUndAndRepeats() {
        // The inputs mix padding, case, a repeat of en, und and a blank.
        val asked = listOf(" es ", "EN", "en", "und", " ", "fr")
        // The remembered " en " is trimmed, lower-cased and put first; the later EN and en count
        // as repeats of it, and es is trimmed.
        assertEquals(listOf("en", "es", "fr"), NativePlayerAudioPreference.languages(asked, " en ", true))
        // With the flag false the remembered language is not moved to the front, and each language
        // keeps its first spelling's case: EN stays upper-case.
        assertEquals(listOf("es", "EN", "fr"), NativePlayerAudioPreference.languages(asked, "en", false))
        // A remembered UND is ignored, as und is in the list.
        assertEquals(listOf("es", "EN", "fr"), NativePlayerAudioPreference.languages(asked, "UND", true))
        val remember = listOf("pt" to true, "pt" to false, " und" to true, " " to true, null to true)
        // Only a real language with the flag true is worth remembering; und, blanks and null are
        // not.
        assertEquals(listOf(true, false, false, false, false), remember.map { NativePlayerAudioPreference.shouldRemember(it.first, it.second) })
    }

    @Test
    fun qualityLabelsSnapToTheLadderBySixteenNineHeight() {
        // As the expected labels show, the height taken is the larger of height and width·9/16,
        // and portrait sizes are read turned: 1920×800 gives 1080, 3840×1600 gives 2160 (4K), and
        // 640×352 gives 360. 1000×1000 snaps up to 1080p, while 1250 is left as 1250p, and a zero
        // side gives null.
        val sizes = listOf(1920 to 1080, 1920 to 800, 1080 to 1920, 3840 to 1600, 7680 to 4320, 640 to 352, 1000 to 1000, 2000 to 1250, 0 to 720)
        assertEquals(
            listOf("1080p", "1080p", "1080p", "4K", "8K", "360p", "1080p", "1250p", null),
            sizes.map { NativePlayerQuality.label(it.first, it.second) },
        )
    }

    /**
     * Collects every TextView in a view tree, depth first.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun failingHardwareVideoDecoderMovesToTheOtherRendererOnce() {
        val playback = open("uri" to hanging())
        val host = host!!
        // The private listener is fetched by reflection so that errors can be fed to it directly.
        val listener = NativePlayback::class.java.getDeclaredField("playerListener")
            .apply { isAccessible = true }.get(playback) as Player.Listener
        // Builds a decoding failure from the renderer at the given index, then lets the host run
        // whatever that posts.
        fun fail(renderer: Int) = listener.onPlayerError(ExoPlaybackException.createForRenderer(
            IllegalStateException("codec"), "renderer", renderer, null, C.FORMAT_HANDLED, false,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
        )).also { host.settle() }
        val selector = playback.player!!.trackSelector as DefaultTrackSelector
        // A failure of renderer 2 is reported to Dart as an error and leaves renderer 0 enabled.
        fail(2)
        assertEquals(1, host.events.count { it.first == "error" })
        assertFalse(selector.parameters.getRendererDisabled(0))
        // A failure of renderer 0 turns on software fallback instead of being reported: renderer 0
        // is disabled, renderer 1 stays on, the screen shows the software-decoding notice, and the
        // error count stays at one.
        fail(0)
        assertTrue(playback.softwareFallback)
        assertTrue(selector.parameters.getRendererDisabled(0))
        assertFalse(selector.parameters.getRendererDisabled(1))
        assertTrue(host.top.window.decorView.texts().any { it.isShown && it.text == "Decodificando por software…" })
        assertEquals(1, host.events.count { it.first == "error" })
        // Leaving the screen while playing and coming back keeps the failed renderer off.
        playback.onScreenLeftPlaying()
        playback.onScreenBack()
        assertTrue(selector.parameters.getRendererDisabled(0))
        // A second failure of the same renderer no longer falls back; it is reported like the
        // first, and both carry 4003, ERROR_CODE_DECODING_FAILED.
        fail(0)
        assertEquals(listOf(4003, 4003), host.events.filter { it.first == "error" }.map { it.second["code"] })
    }

    /**
     * An MP4 box: a big-endian 4-byte size that counts the 8-byte header, the 4-character type,
     * then the parts joined.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { parts.forEach(::write) }.toByteArray()
        return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    }

    /**
     * Big-endian 32-bit words, the form box fields need.
     */
    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    /** A fragmented MP4 init segment: one `enca` track protected with [kid] under [scheme]. */
    private fun init(kid: ByteArray = KID, scheme: String = "cenc", extra: ByteArray = ByteArray(0)): ByteArray {
        // The tenc body is two words followed by the 16-byte kid, which keyIds reads back.
        val tenc = box("tenc", ints(0, 0x108), kid)
        val sinf = box("sinf", box("frma", "sowt".toByteArray()), box("schm", ints(0), scheme.toByteArray(), ints(0x10000)), box("schi", tenc))
        // An audio sample entry whose sinf carries the scheme named in schm and the tenc.
        val enca = box("enca", ByteArray(6), byteArrayOf(0, 1), ByteArray(8), byteArrayOf(0, 2, 0, 16), ByteArray(4), ints(44100 shl 16), sinf)
        val trak = box(
            "trak", box("tkhd", ints(7, 0, 0, 1, 0, 0), ByteArray(52), ints(0, 0)),
            box("mdia", box("mdhd", ints(0, 0, 0, 44100, 0, 0)), box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13)),
                box("minf", box("stbl", box("stsd", ints(0, 1), enca), box("stsz", ints(0, 0, 0))))),
        )
        // moov holds mvhd, an mvex that makes the file fragmented, the trak, and any extra boxes a
        // test adds, such as a pssh or more tenc.
        val moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 0, 0x10000), ByteArray(72), ints(2)),
            box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))), trak, extra)
        // The empty mdat is always the last 8 bytes, which the tests use to locate an injected
        // pssh.
        return box("ftyp", "isom".toByteArray(), ints(0), "isom".toByteArray()) + moov + box("mdat")
    }

    companion object {
        /**
         * Key id 1 to 16, easy to tell apart from its reverse, kid2.
         */
        val KID = ByteArray(16) { (it + 1).toByte() }
    }
}
