/*
 * Tests play media through the app's "imovie/native_player" channel against a MockWebServer, then
 * check the requests the server recorded, the events the host saw and the player's internal
 * settings. Each test calls serve, which installs a dispatcher and starts the server, before open
 * passes the server's URL to the app. The dispatcher serves a silent WAV whole or by byte range,
 * unless a per-test answer replies first. requests() drains whatever the server has recorded so
 * far, and end shuts down both host and server after each test.
 */
package com.jalmenex.ipelis.nativeplayer

import androidx.media3.common.C
import com.jalmenex.ipelis.AppHost
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The media pipeline's jobs, driven through the app on the native player channel. */
@RunWith(RobolectricTestRunner::class)
class MediaSourceTest {
    private val channel = "imovie/native_player"
    private val server = MockWebServer()
    private val host by lazy { AppHost() }

    @After fun end() { host.shutdown(); server.shutdown() }

    private fun wav(seconds: Int) = AppHost.silentWav(seconds)

    /** Serves [body] with byte ranges ([ranges]) or whole whatever is asked; [slow] throttles unranged requests. */
    private fun serve(body: ByteArray, ranges: Boolean = true, slow: Boolean = false, answer: (RecordedRequest) -> MockResponse? = { null }) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                answer(request)?.let { return it }
                // Captures the start and the optional end of "bytes=a-b"; an open range such as
                // "bytes=100-" leaves the second group empty.
                val range = request.getHeader("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
                val response = MockResponse().setHeader("Accept-Ranges", "bytes")
                if (range == null || !ranges) {
                    // Only unranged reads are slowed, to 32 KiB per 100 ms, so a 60 s WAV of
                    // 1,920,044 bytes takes about 6 s to arrive whole.
                    if (slow && range == null) response.throttleBody(32 * 1024, 100, TimeUnit.MILLISECONDS)
                    return response.setBody(Buffer().write(body))
                }
                // For "bytes=100-199" on a 1000-byte body this gives 206, "Content-Range: bytes
                // 100-199/1000" and exactly 100 bytes; an open end reads to byte 999.
                val from = range.groupValues[1].toInt()
                val to = range.groupValues[2].toIntOrNull() ?: (body.size - 1)
                return response.setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${body.size}")
                    .setBody(Buffer().write(body, from, to - from + 1))
            }
        }
        // Must run before server.url or server.port is read, since both need a started server.
        server.start()
    }

    /**
     * The extra pairs are spread into the argument map beside the uri; the call must answer
     * "success null".
     */
    private fun open(uri: String, vararg extra: Pair<String, Any?>) =
        assertEquals("success null", host.call(channel, "open", mapOf("uri" to uri, *extra)).toString())

    /**
     * Fails with the events seen so far if none of this type arrives within ms.
     */
    private fun event(type: String, ms: Long = 10_000) =
        assertTrue("no $type in ${host.events}", host.waitUntil(ms) { host.events.any { it.first == type } })

    /**
     * A zero timeout makes takeRequest return null once the queue is empty, which ends the
     * sequence; requests come back in arrival order and are removed from the queue.
     */
    private fun requests() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    /**
     * Throws when no playback is current or it has no player.
     */
    private val player get() = NativePlayback.current()!!.player!!

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * not its superclasses.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun requestPlaysOverHttpWithItsHeadersStartPositionAndBuffer() {
        // Slow enough that the start is not loaded before the player seeks to it.
        serve(wav(60), slow = true)
        open(server.url("/a.wav").toString(), "headers" to mapOf("X-Token" to "abc", "User-Agent" to "ua/1"),
            "startPositionMs" to 40_000, "buffer" to mapOf("minBufferMs" to 500, "maxBufferMs" to 3000,
                "bufferForPlaybackMs" to 50, "bufferForPlaybackAfterRebufferMs" to 9000, "maxBufferBytes" to 1000))
        event("initialized")
        // The timeout result is ignored: with fewer than two requests, the destructuring below
        // fails instead.
        host.waitUntil(5000) { server.requestCount >= 2 }
        val (first, seek) = requests()
        assertEquals(listOf("ua/1", "abc"), listOf(first.getHeader("User-Agent"), first.getHeader("X-Token")))
        // The default stack (HttpURLConnection) asks with its own Accept header.
        assertTrue(first.getHeader("Accept")!!.startsWith("text/html"))
        // A 44-byte header plus 40 s at 32000 bytes a second puts the seek at byte 1,280,044.
        assertEquals("bytes=${44 + 40 * 32000}-", seek.getHeader("Range"))
        assertEquals("abc", seek.getHeader("X-Token"))
        // The request's buffer, clamped: at least 1 s and 8 MiB, the playback starts within 0.1 s and the minimum.
        val control = field(field(player, "internalPlayer"), "loadControl")
        // In microseconds: 500 ms rises to 1 s, 3000 ms stays, 50 ms rises to 100 ms, 9000 ms
        // drops to the 1 s minimum and 1000 bytes rises to 8 MiB.
        assertEquals(listOf(1_000_000L, 3_000_000L, 100_000L, 1_000_000L, 8L shl 20),
            listOf("minBufferUs", "maxBufferUs", "bufferForPlaybackUs", "bufferForPlaybackAfterRebufferUs",
                "targetBufferBytesOverwrite").map { (field(control, it) as Number).toLong() })
    }

    @Test
    fun skipSslTrustsASelfSignedCertificate() {
        // The empty temp file is removed so keytool creates the keystore at that path; only the
        // path is kept.
        val store = File.createTempFile("media", ".p12").apply { delete(); deleteOnExit() }
        // Runs the JDK's keytool to make a self-signed EC key pair in a PKCS12 store.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "EC", "-alias", "media", "-dname", "CN=media")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }
        // The server speaks TLS with that self-signed key; the false turns off MockWebServer's
        // tunnel-proxy mode.
        server.useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory, false)
        serve(wav(5))
        open(server.url("/a.wav").toString(), "skipSsl" to true, "headers" to mapOf("User-Agent" to "ua/2", "X-Token" to "t"))
        event("initialized")
        val first = requests().first()
        assertEquals(listOf("ua/2", "t"), listOf(first.getHeader("User-Agent"), first.getHeader("X-Token")))
    }

    @Test
    fun hlsMasterWithBandwidthOffBy1000IsRepaired() {
        // Both bandwidths are 1000 times too large; the test expects 1.5 Mb/s peak and 1.2 Mb/s
        // average for low, and no average for high.
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000000,AVERAGE-BANDWIDTH=1200000000,CODECS=\"mp4a.40.2\"\nlow.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=3000000000,CODECS=\"mp4a.40.2\"\nhigh.m3u8\n"
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg.aac\n#EXT-X-ENDLIST\n"
        // The answer handles every request, so the empty body and range handling are never used.
        serve(ByteArray(0)) { MockResponse().setBody(if (it.path == "/master.m3u8") master else media) }
        open(server.url("/master.m3u8").toString())
        assertTrue(host.waitUntil(10_000) { !player.currentTracks.isEmpty })
        val formats = player.currentTracks.groups.first { it.type == C.TRACK_TYPE_AUDIO }.let { g -> (0 until g.length).map { g.getTrackFormat(it) } }
        assertEquals(listOf(1_500_000 to 1_200_000, 3_000_000 to -1), formats.map { it.peakBitrate to it.averageBitrate })
    }

    /**
     * An 80 s WAV with a 200 s buffer, so the player keeps loading until the whole file is
     * buffered; every request must be for /a.wav.
     */
    private fun remote(ranges: Boolean): List<RecordedRequest> {
        val body = wav(80)
        serve(body, ranges, slow = true)
        open("http://media.test:${server.port}/a.wav", "buffer" to mapOf("minBufferMs" to 200_000, "maxBufferMs" to 200_000))
        event("initialized")
        assertTrue(host.waitUntil(20_000) { player.duration > 0 && player.bufferedPosition >= player.duration })
        return requests().onEach { assertEquals("/a.wav", it.path) }
    }

    @Test
    fun remoteOriginIsReadInRangesWhenTheServerHonoursThem() {
        val all = remote(ranges = true)
        // The first request asks for the whole file, without a Range header.
        assertEquals(null, all.first().getHeader("Range"))
        val parts = all.drop(1).map { it.getHeader("Range")!! }
        assertTrue(parts.toString(), parts.size >= 2 && parts.all { it.matches(Regex("""bytes=\d+-\d+""")) })
    }

    @Test
    fun remoteOriginFallsBackToOneRequestWhenRangesAreIgnored() {
        val all = remote(ranges = false)
        // Each "bytes=a-b" becomes [a, b]; with ranges ignored, every response still carries the
        // whole body.
        val ranges = all.drop(1).map { it.getHeader("Range")!!.removePrefix("bytes=").split('-').map(String::toLong) }
        // The parts are ignored: one request reads on from the first part's start to the end, and nothing after it.
        assertEquals(listOf(ranges.dropLast(1).minOf { it[0] }, 44L + 80 * 32000 - 1), ranges.last())
        assertTrue(ranges.toString(), ranges.size in 2..5)
    }

    @Test
    fun authFailureReportsTheCodeAndRenewMovesTheNextRequests() {
        // Every request gets 403 except the renewed URL sent with the fresh token.
        serve(wav(5)) { if (it.path == "/b/new.wav?t=2" && it.getHeader("X-Token") == "fresh") null else MockResponse().setResponseCode(403) }
        open(server.url("/a/old.wav").toString(), "headers" to mapOf("X-Token" to "stale"))
        event("authFailure")
        // The event's payload carries both the HTTP code and the event type.
        assertEquals(mapOf("code" to 403, "type" to "authFailure"), host.events.first { it.first == "authFailure" }.second)
        val renewed = host.call(channel, "renew", mapOf("uri" to server.url("/b/new.wav?t=2").toString(), "headers" to mapOf("X-Token" to "fresh")))
        assertEquals("ok", renewed.value)
        event("initialized")
        // The path includes the query string, so this checks the renewed URL exactly.
        assertEquals("/b/new.wav?t=2", requests().last().path)
    }
}
