package com.jalmenex.ipelis.nativeplayer

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Loopback hosts keep the plain path; parallel reads need a remote HTTP origin. */
fun isRemoteHttp(scheme: String?, host: String?): Boolean {
    if ((!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) || host == null) return false
    // Brackets are stripped so "[::1]" matches. Any host starting with "127." counts as loopback.
    val resolved = host.lowercase(Locale.ROOT).removeSurrounding("[", "]")
    return resolved.isNotEmpty() && resolved != "localhost" && resolved != "::1" &&
        resolved != "0.0.0.0" && !resolved.startsWith("127.")
}

/**
 * Reads a byte range either through one request or in parallel parts.
 *
 * When the host allows parts, the first bytes come from one request and the rest is split
 * into parts fetched on [executor]. Otherwise one request runs and its speed is measured;
 * a slow one hands the rest over to parts. Parts that lag behind get another copy launched,
 * and whichever copy writes a byte first fills it. A part that fails for good falls back to
 * one ordinary request.
 */
internal class ParallelRangeReader(
    private val opener: RangeOpener,
    private val host: ParallelRangeHost,
    private val executor: ExecutorService,
    /** The timing and threshold values. */
    private val config: ParallelRangeConfig = ParallelRangeConfig(),
    /** The clock everything runs by, in nanoseconds. */
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val log: (String) -> Unit = {},
) : Closeable {

    /** Parts not yet fully taken, in file order. */
    private val window = ArrayDeque<Part>()

    /** The single stream, when one is in use, and where it has to stop (-1: no limit). */
    private var direct: RangeStream? = null
    private var directEnd = -1L

    private var position = 0L
    /** The end of the range; -1 as long as it is not known. */
    private var end = -1L

    /** Where the next part starts. */
    private var nextPart = 0L
    private var partSize = 0L

    /** Single-stream speed samples, taken after a warm-up. */
    private var warm = false
    private var streamBytes = 0L
    private var streamNanos = 0L
    private var sampleBytes = 0L
    private var sampleNanos = 0L

    private var parallel = false
    private var measuring = false

    private var closed = false

    /** When it opened, for the log alone. */
    private var openedAt = 0L

    /** How long the first request took to open, for the log alone. */
    private var firstOpenNanos = 0L

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val partTimings = ConcurrentLinkedQueue<String>()

    /** Whether parts were ever started. */
    var usedParts = false
        private set

    /** How many extra copies were launched for lagging parts. */
    var rescues = 0
        private set

    /** Starts with one request and returns the end of the range, or -1 if it is unknown. */
    fun open(length: Long): Long {
        end = length
        val t0 = nanoTime()
        openedAt = t0
        if (host.parallelAllowed(t0)) {
            // The first request never asks past a known end.
            val firstLength = if (end >= 0) minOf(config.firstBytes, end) else config.firstBytes
            val stream = opener.open(0, firstLength, true)
            firstOpenNanos = nanoTime() - t0
            if (!stream.rangeHonoured) {
                // The server sent more than the range: read on from this one stream.
                host.noteRangeIgnored(t0)
                log("range ignored on the first request: back to one request")
                direct = stream
                directEnd = firstLength
            } else {
                var realLength = end
                if (realLength < 0) {
                    realLength = stream.resourceEnd
                    end = realLength
                }
                if (realLength < 0) {
                    // Without the length the parts cannot be numbered.
                    direct = stream
                    directEnd = firstLength
                } else {
                    val firstEnd = minOf(firstLength, realLength)
                    nextPart = firstEnd
                    if (firstEnd > 0) {
                        val part = Part(0, firstEnd.toInt(), head = true)
                        window.addLast(part)
                        // The head part reads on from the stream that is already open.
                        part.launch(stream)
                    } else {
                        closeQuietly(stream)
                    }
                    // Whatever lies beyond the first bytes goes to the parts.
                    if (end > firstEnd) startParts(firstEnd)
                }
            }
        } else {
            // Parts are not allowed: one request for the whole range, measured while it reads.
            val stream = opener.open(0, end, part = false)
            firstOpenNanos = nanoTime() - t0
            direct = stream
            measuring = true
            if (end < 0) end = stream.resourceEnd
            host.noteRanges(stream.acceptsRanges)
        }
        return end
    }

    fun read(target: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (true) {
            // Reading after close throws IllegalStateException.
            if (closed) error("closed")
            // A known end has been reached; -1 from here on.
            if (end in 0..position) return -1

            val stream = direct
            if (stream != null) {
                val stop = directEnd
                // The single stream reached its stop; the parts, or a new request, carry on from
                // here.
                if (stop in 0..position) {
                    closeDirect()
                    continue
                }
                val want = if (stop >= 0) minOf(length.toLong(), stop - position).toInt() else length
                val t0 = nanoTime()
                val read = stream.read(target, offset, want)
                if (read < 0) {
                    // With a known end and a set stop, the response was cut short.
                    val cut = directEnd >= 0 && end >= 0
                    closeDirect()
                    if (cut) throw EOFException("the response ended before its range")
                    end = position
                    return -1
                }
                position += read
                if (measuring) measure(read, nanoTime() - t0)
                return read
            }

            val part = window.peekFirst()
            if (part != null) {
                rescueLaggingParts()
                val got = take(part, target, offset, length)
                // Nothing arrived in time: loop back so lagging parts are checked again.
                if (got == WAITING) continue
                if (got > 0) {
                    position += got
                    if (part.taken == part.size) {
                        // A part leaves the window only once every byte is taken; fillWindow then
                        // starts the next one.
                        window.removeFirst()
                        // The last part is taken: the parallel run went through.
                        if (window.isEmpty() && nextPart >= end) host.noteSuccess()
                        fillWindow()
                    }
                    return got
                } else {
                    fallBack(part.error ?: IOException("part failed"))
                    continue
                }
            }

            // Parts still have something to fetch: start them now. Otherwise one request
            // carries on from here.
            if (parallel && nextPart < end) {
                fillWindow()
                continue
            }
            parallel = false
            // No stream and no part left: one request for everything from position on.
            direct = opener.open(position, if (end >= 0) end - position else -1, false)
            directEnd = -1
        }
    }

    /** Timing line for the log: bytes, time, first open, rescues and one entry per completed part. */
    fun summary(): String {
        val wholeMillis = (nanoTime() - openedAt) / 1_000_000
        val rescue = if (rescues > 0) ", $rescues rescued" else ""
        return "${position / 1024} KB in ${wholeMillis} ms, first ${firstOpenNanos / 1_000_000} ms$rescue, parts $partTimings"
    }

    override fun close() {
        // Set first so fillWindow starts no new parts while the rest is closed.
        closed = true
        closeDirect()
        cancelParts()
    }

    private fun closeDirect() {
        val stream = direct ?: return
        direct = null
        directEnd = -1
        measuring = false
        closeQuietly(stream)
    }

    /**
     * Starts parts in order until [ParallelRangeConfig.connections] parts besides the head
     * are in the window or the end is reached.
     */
    private fun fillWindow() {
        if (!parallel || closed) return
        while (true) {
            val unfetched = window.count { !it.head }
            // The head part does not count against the connection limit.
            if (unfetched >= config.connections) break
            val partStart = nextPart
            if (partStart >= end) break
            var size = minOf(partSize, end - partStart)
            // A remainder under half the minimum part size joins this part.
            val remainderBytes = (end - partStart) - size
            // Example: with minPartBytes of 256 KB, a 100 KB tail is under 128 KB and joins this
            // part instead of becoming its own.
            if (remainderBytes in 1 until config.minPartBytes / 2) size += remainderBytes
            val part = Part(partStart, size.toInt())
            nextPart += size
            window.addLast(part)
            part.launch(null)
        }
    }

    private fun measure(bytes: Int, nanos: Long) {
        streamBytes += bytes
        streamNanos += nanos
        if (!warm) {
            // Warm-up ends on either bytes or time; its reads are never sampled.
            if (streamBytes >= config.warmupBytes || streamNanos >= config.warmupNanos) warm = true
            return
        }
        sampleBytes += bytes
        sampleNanos += nanos
        // A sample closes when either its byte or its time threshold is reached.
        if (sampleBytes < config.sampleBytes && sampleNanos < config.sampleNanos) return

        // A sample with no measured time counts as unbounded speed.
        val bytesPerSecond = if (sampleNanos > 0) (sampleBytes * 1_000_000_000.0 / sampleNanos).toLong()
        else Long.MAX_VALUE
        sampleBytes = 0
        sampleNanos = 0

        host.noteSingleSpeed(bytesPerSecond)
        // The switch happens only with a known end and enough bytes left to split.
        if (end < 0 || end - position < config.switchMinRemainingBytes) return
        if (!host.parallelAllowed(nanoTime())) return

        log("slow request (${bytesPerSecond / 1024} KB/s): the rest in parts")
        measuring = false
        // The single stream reads on a little further while the parts start beyond it.
        directEnd = position + minOf(config.handoverBytes, bytesPerSecond)
        startParts(directEnd)
    }

    /**
     * Parts whose running copy takes longer than expected get another copy launched.
     * Whichever copy writes a byte first fills it.
     */
    private fun rescueLaggingParts() {
        val now = nanoTime()
        val partNanosPerByte = host.partNanosPerByte
        for (part in window) {
            val lagging = lock.withLock {
                val missing = part.size - part.written
                // launches counts the first copy too, so a part gets at most maxRescues extra
                // copies; full, failed or empty parts are never rescued.
                if (missing <= 0 || part.error != null || part.launches > config.maxRescues) return@withLock 0
                val ranNanos = now - part.launchedAt
                // Expected time from the measured part cost, or a fixed one while none is known.
                val due = if (partNanosPerByte > 0)
                    // Expected time covers only the bytes this copy had to fetch, from
                    // launchedFrom to the end, scaled by rescueFactor plus a fixed slack, and
                    // never under rescueMinNanos.
                    maxOf(config.rescueMinNanos, (config.rescueFactor * partNanosPerByte * (part.size - part.launchedFrom)).toLong() + config.rescueSlackNanos)
                else config.rescueBlindNanos
                // No byte since the launch counts as lagging.
                val sinceLaunch = part.written - part.launchedFrom
                // Rescue only after the due time has passed, and only if no byte came since the
                // launch or the remaining bytes at the speed seen so far would take longer than
                // rescueMinRemainingNanos. Example: 100 KB in 2 s with 400 KB missing projects 8
                // s.
                if (ranNanos > due && (sinceLaunch <= 0 || ranNanos.toDouble() / sinceLaunch * missing > config.rescueMinRemainingNanos)) 1 else 0
            }
            if (lagging != 0) {
                rescues++
                part.launch(null)
            }
        }
    }

    private fun startParts(from: Long) {
        parallel = true
        usedParts = true
        nextPart = from
        // Ceiling division of the remainder by the connection count, clamped. Example: 10 MB over
        // 4 connections gives 2.5 MB before the clamp.
        partSize = ((end - from + config.connections - 1) / config.connections)
            .coerceIn(config.minPartBytes, config.maxPartBytes)
        fillWindow()
    }

    /**
     * Copies what the part has ready, waiting up to [ParallelRangeConfig.rescueCheckNanos]
     * under the lock when nothing is there. Returns 0 when the part failed and -2 when
     * nothing came yet, so the caller can look after lagging parts in between.
     */
    private fun take(part: Part, target: ByteArray, offset: Int, length: Int): Int {
        lock.withLock {
            // The wait is bounded so read() gets back to the rescue check even when no byte
            // arrives; a wake-up with nothing new returns WAITING.
            if (part.written == part.taken && part.error == null) {
                try {
                    changed.awaitNanos(config.rescueCheckNanos)
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored before it turns into an IOException.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException()
                }
            }
            val count = minOf(length, part.written - part.taken)
            if (count > 0) {
                System.arraycopy(part.data, part.taken, target, offset, count)
                part.taken += count
                return count
            }
            return if (part.error != null) 0 else WAITING
        }
    }

    private fun cancelParts() {
        for (part in window) part.cancel()
        window.clear()
    }

    private fun fallBack(cause: IOException) {
        // All parts are dropped, fetched or not; the request restarts at position, so bytes
        // already fetched further on are fetched again.
        cancelParts()
        parallel = false
        // The parts failed for good: the rest through one ordinary request.
        log("part failed ($cause): back to one request")
        direct = opener.open(position, if (end >= 0) end - position else -1, false)
        directEnd = -1
        val now = nanoTime()
        if (cause is RangeIgnoredException) host.noteRangeIgnored(now) else host.noteFailure(now)
    }

    private fun closeQuietly(stream: RangeStream?) {
        try {
            stream?.close()
        } catch (_: Throwable) {
        }
    }

    /** One range of the file, filled by one or more copies. */
    inner class Part(val start: Long, val size: Int, val head: Boolean = false) {
        val data = ByteArray(size)

        /** All reads and writes under [lock]. */
        var written = 0
        var taken = 0
        var error: IOException? = null

        /** When the latest copy was launched, for the rescue check. */
        var launchedAt = 0L

        /** How much was written when the latest copy was launched. */
        var launchedFrom = 0
        var launches = 0
        var running = 0

        private val futures = ArrayList<Future<*>>()

        /** Launches a copy from what is written so far; [opened] is a stream to read from first. */
        fun launch(opened: RangeStream?) {
            val rescue = lock.withLock {
                // The first launch is not a rescue; every later one is.
                val rescue = launches++ > 0
                running++
                launchedAt = nanoTime()
                launchedFrom = written
                rescue
            }
            // The new copy asks only for the bytes not written at launch time.
            val task = Fetch(launchedFrom, opened, rescue)
            try {
                futures.add(executor.submit(task))
            } catch (e: java.lang.RuntimeException) {
                // The executor refused the task: close the stream and record the failure.
                closeQuietly(opened)
                // Balances the running count raised in launch, so a refused task can still fail
                // the part.
                task.finish(IOException(e))
            }
        }

        fun cancel() {
            cancelled = true
            for (future in futures) future.cancel(true)
        }

        @Volatile
        private var cancelled = false

        inner class Fetch(private val from: Int, private var opened: RangeStream?, private val rescue: Boolean) : Runnable {

            override fun run() {
                var failure: IOException? = null
                try {
                    failure = fetch()
                } finally {
                    // The handed stream is closed and the part hears of the end, even when the fetch throws.
                    closeQuietly(opened)
                    finish(failure)
                }
            }

            /**
             * Fetches the part from [from] to its end, retrying up to
             * [ParallelRangeConfig.partRetries] times. Returns the failure, or null.
             */
            private fun fetch(): IOException? {
                var cursor = from
                var attempt = 0
                while (true) {
                    var stream = opened
                    // Cleared so a retry opens a fresh request instead of reusing the handed
                    // stream.
                    opened = null
                    try {
                        if (cancelled) return null
                        // Another copy may already have filled the part.
                        if (lock.withLock { written >= size }) return null
                        val openNanos = nanoTime()
                        if (stream == null) {
                            stream = opener.open(start + cursor, (size - cursor).toLong(), part = true)
                            if (!stream.rangeHonoured) throw RangeIgnoredException()
                        }
                        // Speed counts from the open stream on.
                        val speedNanos = nanoTime()
                        val attemptStart = cursor
                        while (cursor < size) {
                            if (cancelled) return null
                            val read = stream.read(data, cursor, minOf(size - cursor, READ_BYTES))
                            if (read < 0) throw EOFException("the part ended early")
                            cursor += read
                            val full = lock.withLock {
                                // written only grows, so a copy behind the others never moves it
                                // back, and readers are woken only when new bytes are ready.
                                if (cursor > written) {
                                    written = cursor
                                    changed.signalAll()
                                }
                                written >= size
                            }
                            if (full) break
                        }
                        // Another copy filled the rest.
                        if (cursor < size) return null
                        val endNanos = nanoTime()
                        val bytes = cursor - attemptStart
                        partTimings += "${bytes / 1024}K ${(speedNanos - openNanos) / 1_000_000}+${(endNanos - speedNanos) / 1_000_000}ms${if (rescue) " rescue" else ""}${if (attempt > 0) " retry" else ""}"
                        // Short pieces say little about speed or cost.
                        if (bytes >= config.minPartBytes / 2 && endNanos > openNanos) {
                            if (endNanos > speedNanos)
                                host.notePartSpeed((bytes * 1_000_000_000.0 / (endNanos - speedNanos)).toLong())
                            host.notePartCost((endNanos - openNanos).toDouble() / bytes)
                        }
                        return null
                    } catch (e: Throwable) {
                        if (cancelled) return null
                        // Ignored ranges and interrupts are not retried.
                        if (e is RangeIgnoredException || e is InterruptedException || e is InterruptedIOException) {
                            return e as? IOException ?: IOException(e)
                        }
                        if (attempt >= config.partRetries) return e as? IOException ?: IOException(e)
                        attempt++
                    } finally {
                        closeQuietly(stream)
                    }
                }
            }

            fun finish(failure: IOException?) {
                lock.withLock {
                    running--
                    if (failure != null && running == 0 && written < size) error = failure
                    changed.signalAll()
                }
            }
        }
    }

    private companion object {
        /** Result of take(): nothing there yet. */
        const val WAITING = -2

        /** Largest single read of a part. */
        const val READ_BYTES = 32 * 1024
    }
}
