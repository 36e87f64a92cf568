/*
 * Tests the media pipeline's helper classes one at a time, without a player: HLS BANDWIDTH
 * rescaling and the data source that applies it, ContentRange parsing and isRemoteHttp, the
 * origin-health counters of ParallelRangeHost, ParallelRangeReader splitting a download into parts
 * against the scripted Origin, UrlRebase renewals, and AuthFailurePolicy. The reader tests share
 * one cached thread pool, which end() shuts down after each test.
 */
package com.jalmenex.ipelis.nativeplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/** The rules the media pipeline rests on, each class on its own. */
@RunWith(RobolectricTestRunner::class)
class MediaSourceRulesTest {
    private val pool = Executors.newCachedThreadPool()
    /**
     * The part size the reader's ranges are checked against: 262,144 bytes, 256 KiB.
     */
    private val k = 262_144L

    @After fun end() { pool.shutdownNow() }

    /** The BANDWIDTH values of a playlist with one variant a value, after the fix (null: left as is). */
    private fun fixed(vararg rates: String, head: String = "#EXTM3U\n") =
        HlsBandwidthFix.fix(head + rates.joinToString("") { "#EXT-X-STREAM-INF:$it\nv.m3u8\n" })
            ?.lines()?.filter { it.startsWith("#EXT-X-STREAM") }?.map { it.substringAfter(':') }

    @Test
    fun bandwidthIsRescaledOnlyWhenEveryVariantIsOffTheSameWay() {
        // 2000 and 5000 are both a thousandfold too low, so both are multiplied by 1000.
        assertEquals(listOf("BANDWIDTH=2000000", "BANDWIDTH=5000000"), fixed("BANDWIDTH=2000", "BANDWIDTH=5000"))
        // 150,000,000 is a thousandfold too high and is divided; AVERAGE-BANDWIDTH follows, and
        // 500 ÷ 1000 ends as 1, not 0.
        assertEquals(listOf("BANDWIDTH=150000,AVERAGE-BANDWIDTH=1"), fixed("BANDWIDTH=150000000,AVERAGE-BANDWIDTH=500"))
        // One variant too low and one too high do not agree, so nothing is changed.
        assertNull(fixed("BANDWIDTH=2000", "BANDWIDTH=200000000"))
        // 800,000 and 2,000,000 are not judged off, so the playlist is left as is.
        assertNull(fixed("BANDWIDTH=800000", "BANDWIDTH=2000000"))
        // AVERAGE-BANDWIDTH is never judged; other names that end in BANDWIDTH are left alone.
        assertNull(fixed("AVERAGE-BANDWIDTH=5,BANDWIDTH=2000000"))
        // Only the attribute named exactly BANDWIDTH is rescaled.
        assertEquals(listOf("X-BANDWIDTH=7,BANDWIDTH=3000000"), fixed("X-BANDWIDTH=7,BANDWIDTH=3000"))
        // A leading byte-order mark and a blank line before #EXTM3U are tolerated.
        assertEquals(listOf("BANDWIDTH=4000000"), fixed("BANDWIDTH=4000", head = "\uFEFF \n#EXTM3U\n"))
        // Without #EXTM3U at the top nothing is rescaled.
        assertNull(fixed("BANDWIDTH=4000", head = "#EXT-X-VERSION:3\n"))
        // A value too large for a Long is kept as written, while the other variant is still fixed.
        assertEquals(listOf("BANDWIDTH=99999999999999999999,X=1", "BANDWIDTH=2000000"),
            fixed("BANDWIDTH=99999999999999999999,X=1", "BANDWIDTH=2000"))
    }

    @Test
    fun onlyWholePlaylistRequestsAreRewrittenAndLargeBodiesStreamWhole() {
        val low = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000\nv.m3u8\n"
        // Reads body through the fixing data source; with known=false the inner source reports no
        // length.
        fun read(body: String, flags: Int, position: Long = 0, known: Boolean = true): Pair<Long, String> {
            val bytes = body.toByteArray()
            val source = HlsPlaylistFixDataSource.Factory {
                val inner = ByteArrayDataSource(bytes)
                object : DataSource by inner {
                    override fun open(dataSpec: DataSpec) = inner.open(dataSpec).let { if (known) it else C.LENGTH_UNSET.toLong() }
                }
            }.createDataSource()
            val length = source.open(DataSpec.Builder().setUri("http://h/m.m3u8").setFlags(flags).setPosition(position).build())
            return length to String(DataSourceUtil.readToEnd(source)).also { source.close() }
        }
        val good = low.replace("2000", "2000000")
        // With FLAG_ALLOW_GZIP set the body is fixed, and the reported length is the fixed body's.
        assertEquals(good.length.toLong() to good, read(low, DataSpec.FLAG_ALLOW_GZIP))
        // Without that flag the body passes through unchanged.
        assertEquals(low.length.toLong() to low, read(low, 0))
        // A request that starts at offset 3 is not whole and is passed through from there.
        assertEquals(low.substring(3), read(low, DataSpec.FLAG_ALLOW_GZIP, position = 3).second)
        // Over 5 MiB with an unknown length, the body streams through unchanged and the length
        // stays unset, even though its BANDWIDTH is low.
        val large = low + "#".repeat(5 shl 20)
        assertEquals(C.LENGTH_UNSET.toLong() to large, read(large, DataSpec.FLAG_ALLOW_GZIP, known = false))
    }

    @Test
    fun contentRangeAndRemoteOriginRules() {
        // Spaces around the numbers and after the unit are allowed; the total is the number after
        // the slash.
        assertEquals(ContentRange(0, 499, 1234), ContentRange.parse(" bytes 0 - 499 / 1234 "))
        // A * total parses with a null total.
        assertEquals(ContentRange(5, 5, null), ContentRange.parse("bytes 5-5/*"))
        for (bad in listOf(null, "bytes 9-3/10", "bytes */10", "items 0-1/2", "bytes 0-99999999999999999999/1"))
            assertNull(bad, ContentRange.parse(bad))
        assertTrue(isRemoteHttp("HTTPS", "media.test") && isRemoteHttp("http", "10.0.0.2"))
        for ((scheme, host) in listOf("http" to "LOCALHOST", "http" to "127.0.0.9", "https" to "[::1]", "http" to "0.0.0.0",
            "http" to "", "http" to null, "file" to "media.test", null to "media.test"))
            assertFalse("$scheme $host", isRemoteHttp(scheme, host))
    }

    @Test
    fun originHealthDecidesWhenPartsAreAllowed() {
        val host = ParallelRangeHost()
        // A single-request speed alone does not allow parts; range support has to be seen first.
        host.noteSingleSpeed(100_000)
        assertFalse(host.parallelAllowed(0))
        // Once ranges have been seen, parts are allowed, even after a later answer without them.
        host.noteRanges(true); host.noteRanges(false)
        assertTrue(host.parallelAllowed(0))
        // After this single-request sample the host is in slow mode.
        host.noteSingleSpeed(1_000_000)
        assertTrue(host.slow)
        // Eight fast parts in a row clear slow mode; a slower one starts the count again.
        repeat(7) { host.notePartSpeed(2_000_000) }
        host.notePartSpeed(1_000_000)
        repeat(7) { host.notePartSpeed(2_000_000) }
        assertTrue(host.slow)
        host.notePartSpeed(2_000_000)
        assertFalse(host.slow)
        host.noteSingleSpeed(100_000)
        // Three failures in a row block for ten minutes; a success in between clears the count.
        repeat(2) { host.noteFailure(0) }
        host.noteSuccess()
        repeat(2) { host.noteFailure(0) }
        // Two failures, a success, then two more never make three in a row, so parts stay allowed.
        assertTrue(host.parallelAllowed(0))
        val nearWrap = Long.MAX_VALUE - 5
        // The third failure in a row, at a time close to Long.MAX_VALUE.
        host.noteFailure(nearWrap)
        // The deadline passes the end of the clock's range: still blocked just before it.
        assertFalse(host.parallelAllowed(nearWrap + 1))
        // nearWrap plus ten minutes overflows to a negative Long, yet it still counts as past the
        // block.
        assertTrue(host.parallelAllowed(nearWrap + 600_000_000_000L))
        // An ignored range blocks parts for six hours: 21,600,000,000,000 ns from time 0.
        host.noteRangeIgnored(0)
        assertFalse(host.parallelAllowed(21_599_999_999_999L))
        assertTrue(host.parallelAllowed(21_600_000_000_000L))
        host.notePartCost(10.0); host.notePartCost(20.0)
        // A higher cost moves the estimate a tenth of the way, 10 + 0.1·(20 − 10) = 11; a lower
        // one replaces it at once.
        assertEquals(11.0, host.partNanosPerByte, 1e-9)
        host.notePartCost(4.0)
        assertEquals(4.0, host.partNanosPerByte, 1e-9)
    }

    /** Serves [data] by ranges; [fault] may make a range "fail", "ignore" it or "hang" before opening. */
    private class Origin(val data: ByteArray, val onRead: (Int) -> Unit = {}, val fault: (Long, Boolean) -> String? = { _, _ -> null }) : RangeOpener {
        // Every open as offset, length and part flag; synchronized because parts open from pool
        // threads.
        val calls: MutableList<Triple<Long, Long, Boolean>> = Collections.synchronizedList(ArrayList())
        // A test releases this latch to let a hanging open go on; otherwise the open waits at most
        // 5 s.
        val hang = CountDownLatch(1)

        override fun open(offset: Long, length: Long, part: Boolean): RangeStream {
            calls += Triple(offset, length, part)
            val fault = fault(offset, part)
            if (fault == "fail") throw IOException("lost")
            if (fault == "hang") hang.await(5, TimeUnit.SECONDS)
            // A negative length means read to the end of data.
            val input = data.inputStream(offset.toInt(), if (length < 0) data.size - offset.toInt() else length.toInt())
            return object : RangeStream {
                override val acceptsRanges = true
                // An "ignore" fault still serves the bytes that were asked for, but reports the
                // range as not honoured.
                override val rangeHonoured = fault != "ignore"
                override val resourceEnd = data.size.toLong()
                // onRead sees each read's count, which lets a test move a fake clock forward.
                override fun read(target: ByteArray, offset: Int, length: Int) = input.read(target, offset, length).also(onRead)
                override fun close() = Unit
            }
        }

        // The length and part flag of every open at offset, in call order.
        fun at(offset: Long) = calls.filter { it.first == offset }.map { it.second to it.third }
    }

    /**
     * A host that has seen ranges and a single-request speed, so parts are allowed from the start.
     */
    private fun allowed() = ParallelRangeHost().apply { noteRanges(true); noteSingleSpeed(1) }

    private fun ParallelRangeReader.readAll(): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(50_000)
        // Reads until read returns −1, at which point the collected bytes are returned from inside
        // the write argument.
        while (true) out.write(buffer, 0, read(buffer, 0, buffer.size).takeIf { it >= 0 } ?: return out.toByteArray())
    }

    @Test
    fun partsCoverTheRangeInOrderAndAShortTailJoinsTheLastPart() {
        val data = Random(1).nextBytes(1_100_000)
        val origin = Origin(data)
        val reader = ParallelRangeReader(origin, allowed(), pool)
        // With an unknown length (−1), open reports the size taken from the origin's resourceEnd.
        assertEquals(1_100_000L, reader.open(-1))
        assertArrayEquals(data, reader.readAll())
        // 1,100,000 = 4·k + 51,424; that short tail is merged into the last part, which becomes
        // 1,100,000 − 3·k = 313,568 bytes.
        assertEquals(listOf(0L to k, k to k, 2 * k to k, 3 * k to 1_100_000 - 3 * k),
            origin.calls.map { it.first to it.second }.sortedBy { it.first })
    }

    @Test
    fun failedOrIgnoredRangesFallBackToOneRequest() {
        val data = Random(2).nextBytes(1_100_000)
        val size = data.size.toLong()
        // A lost part is tried twice, then one request reads on from it; the origin stays allowed.
        var host = allowed()
        // Only the part at 2·k fails, and it fails every time.
        var origin = Origin(data) { offset, part -> if (part && offset == 2 * k) "fail" else null }
        ParallelRangeReader(origin, host, pool).apply { open(size); assertArrayEquals(data, readAll()) }
        // At 2·k there are two part attempts of k bytes each, then one plain request for the rest
        // of the file.
        assertEquals(listOf(k to true, k to true, size - 2 * k to false), origin.at(2 * k))
        assertTrue(host.parallelAllowed(System.nanoTime()))
        // An ignored range, on the first request or a part, is not tried again and blocks the origin.
        for (from in listOf(0L, k)) {
            host = allowed()
            // Every part at or after from answers with its range ignored.
            origin = Origin(data) { offset, part -> if (part && offset >= from) "ignore" else null }
            ParallelRangeReader(origin, host, pool).apply { open(size); assertArrayEquals(data, readAll()) }
            // After the ignore, one plain request reads on from k to the end.
            assertEquals(listOf(size - k to false), origin.at(k).filter { !it.second })
            // The ignored part is opened only once.
            assertEquals(1, origin.at(from).count { it.second })
            assertFalse(host.parallelAllowed(System.nanoTime()))
        }
    }

    @Test
    fun onlyASlowSingleRequestHandsTheRestToParts() {
        // At 300 kB/s the single request counts as slow and hands the rest to parts; at 3 MB/s one
        // request does all the reading.
        for ((bytesPerSecond, parts) in listOf(300_000L to true, 3_000_000L to false)) {
            val clock = AtomicLong()
            val data = Random(3).nextBytes(3_000_000)
            // Each read moves the fake clock by the time it would take at bytesPerSecond; a
            // 50,000-byte read at 300 kB/s adds 166,666,666 ns.
            val origin = Origin(data, { clock.addAndGet(it * 1_000_000_000L / bytesPerSecond) })
            // The reader measures speed with this clock instead of the system clock.
            val reader = ParallelRangeReader(origin, ParallelRangeHost(), pool, nanoTime = clock::get)
            reader.open(data.size.toLong())
            assertArrayEquals(data, reader.readAll())
            assertEquals(parts, reader.usedParts)
            assertEquals(parts, origin.calls.any { it.third })
        }
    }

    @Test
    fun aLaggingPartGetsASecondCopy() {
        val data = Random(4).nextBytes(1_100_000)
        val first = AtomicBoolean(true)
        // The first open at 2·k hangs until it is released or 5 s pass; later opens there answer
        // normally.
        val origin = Origin(data) { offset, _ -> if (offset == 2 * k && first.getAndSet(false)) "hang" else null }
        // Short rescue timings, so the second copy starts within a fraction of a second.
        val config = ParallelRangeConfig(rescueBlindNanos = 200_000_000, rescueMinNanos = 200_000_000, rescueCheckNanos = 10_000_000)
        val reader = ParallelRangeReader(origin, allowed(), pool, config)
        reader.open(data.size.toLong())
        assertArrayEquals(data, reader.readAll())
        // The hang is released only after the data is complete, so the second copy must have
        // supplied the part.
        origin.hang.countDown()
        assertEquals(1, reader.rescues)
        // Two opens at 2·k: the hung one and its copy.
        assertEquals(2, origin.at(2 * k).size)
    }

    @Test
    fun renewMovesTheSourceAndTheFilesBesideIt() {
        val rebase = UrlRebase()
        // Returns the URI and headers that a request for uri resolves to.
        fun at(uri: String) = rebase.resolveDataSpec(DataSpec(Uri.parse(uri))).let { it.uri.toString() to it.httpRequestHeaders }
        // Renewing before any source is set fails.
        assertEquals("failed", rebase.renew("http://new/b/x.m3u8", emptyMap()))
        rebase.setSource("http://old/a/x.m3u8?k=1", mapOf("T" to "1"))
        assertEquals("ok", rebase.renew("http://new/b/x.m3u8?k=2", mapOf("T" to "2")))
        // The source itself maps to the renewed URL and headers.
        assertEquals("http://new/b/x.m3u8?k=2" to mapOf("T" to "2"), at("http://old/a/x.m3u8?k=1"))
        // A file under the source's directory moves to the same path under the new directory and
        // takes the new headers.
        assertEquals("http://new/b/s/1.ts" to mapOf("T" to "2"), at("http://old/a/s/1.ts"))
        // /ab.ts shares the text prefix /a but not the directory, so it is left alone.
        assertEquals("http://old/ab.ts" to emptyMap<String, String>(), at("http://old/ab.ts"))
        // A renewed URI is reported back as the original.
        assertEquals("http://old/a/x.m3u8?k=1", rebase.resolveReportedUri(Uri.parse("http://new/b/x.m3u8?k=2")).toString())
        // A new source drops the earlier renewal.
        rebase.setSource("http://old/a/x.m3u8?k=1", emptyMap())
        assertEquals("http://old/a/s/1.ts", at("http://old/a/s/1.ts").first)
    }

    @Test
    fun only401And403AreReportedAndRetriesStayMedia3s() {
        val codes = ArrayList<Int>()
        // The callback collects each status code the policy reports.
        val policy = AuthFailurePolicy { codes += it }
        for (code in listOf(401, 404, 403)) {
            // The HTTP error is wrapped as the cause of an IOException, and the policy still finds
            // the code there.
            val http = InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))
            val info = LoadErrorInfo(LoadEventInfo(0, DataSpec(Uri.EMPTY), 0), MediaLoadData(C.DATA_TYPE_MEDIA), IOException(http), 2)
            // For every code, the retry delay equals media3's default policy.
            assertEquals(DefaultLoadErrorHandlingPolicy().getRetryDelayMsFor(info), policy.getRetryDelayMsFor(info))
        }
        // 404 is not reported; 401 and 403 are, in call order.
        assertEquals(listOf(401, 403), codes)
    }
}
