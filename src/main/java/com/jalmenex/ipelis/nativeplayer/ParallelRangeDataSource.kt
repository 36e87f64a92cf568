/*
 * Adapts a media DataSource to a ParallelRangeReader. Ineligible requests go straight to one plain
 * source. Eligible ones get a RangeOpener that creates one nested source per requested range and
 * wraps its response as a RangeStream for the reader. read, getUri and getResponseHeaders then
 * serve from whichever path open chose, and close tears it down. Readers for the same scheme, host
 * and port share one host record, and all instances share one daemon thread pool.
 */
package com.jalmenex.ipelis.nativeplayer

import android.net.Uri
import android.util.Log
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.TransferListener

/**
 * Media [DataSource] that reads eligible remote HTTP streams through [ParallelRangeReader], which
 * may split them into several range requests; every other request goes to a plain source.
 *
 * One instance serves one opened resource at a time; [Factory] hands out a fresh instance per
 * resource.
 */
class ParallelRangeDataSource private constructor(
    private val plain: DataSource.Factory,
    private val parts: DataSource.Factory,
) : DataSource {

    /**
     * Listeners are attached to each nested source; the ranged path uses a snapshot taken at open,
     * so listeners added afterwards reach no range request.
     */
    private val listeners = ArrayList<TransferListener>()

    private var reader: ParallelRangeReader? = null
    private var passthrough: DataSource? = null

    /**
     * Volatile because the opener also runs on executor threads, while getUri and
     * getResponseHeaders may be called from another thread.
     */
    @Volatile private var openedUri: Uri? = null
    @Volatile private var headers: Map<String, List<String>> = emptyMap()

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        openedUri = dataSpec.uri
        // Cleared so headers from a previously opened resource are never reported for this one.
        headers = emptyMap()
        if (!eligible(dataSpec)) {
            val ds = plain.createDataSource()
            listeners.forEach { ds.addTransferListener(it) }
            passthrough = ds
            return ds.open(dataSpec)
        }
        val snapshot = listeners.toList()
        var firstOpen = true
        // Each range request is one nested data source; the first successful open supplies the URI and headers.
        val opener = RangeOpener { offset, length, part ->
            val ds = (if (part) parts else plain).createDataSource()
            snapshot.forEach { ds.addTransferListener(it) }
            // An explicit length wins; otherwise the remainder of the spec after offset, or -1
            // when the spec is unbounded. Example: spec length 1000, offset 400, length -1 gives
            // 600.
            val remaining = if (length >= 0) length else (if (dataSpec.length != UNSET) dataSpec.length - offset else -1L)
            // subrange offsets from the spec's own position; a request covering the whole spec
            // reuses it unchanged.
            val request = if (offset == 0L && remaining == dataSpec.length) dataSpec else dataSpec.subrange(offset, remaining)
            try {
                val reportedLength = ds.open(request)
                if (firstOpen) {
                    firstOpen = false
                    openedUri = ds.uri ?: dataSpec.uri
                    headers = ds.responseHeaders
                }
                Response(ds, reportedLength, offset, request, dataSpec)
            } catch (e: IOException) {
                closeQuietly(ds)
                // A read position out of range (2008) on a plain request past the start means the resource has ended.
                if (!part && offset > 0) {
                    var cause: Throwable? = e
                    while (cause != null) {
                        if (cause is HttpDataSourceException && cause.reason == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
                            return@RangeOpener Ended(offset)
                        }
                        cause = cause.cause
                    }
                }
                throw e
            }
        }
        val uri = dataSpec.uri
        // Log tag keeps only the host and last path segment.
        val tag = uri.host + (uri.path?.let { "/…/" + it.substringAfterLast('/') } ?: "")
        val pr = ParallelRangeReader(
            opener = opener,
            host = ParallelRangeHosts.of("${uri.scheme}://${uri.host}:${uri.port}"),
            executor = executor,
            log = { message: String -> Log.w(TAG, "$tag: $message") },
        )
        reader = pr
        return try {
            val length = dataSpec.length
            val remaining = if (length == UNSET) -1L else length
            val reported = pr.open(remaining)
            // The reader signals an unknown length with a negative value, mapped back to UNSET.
            if (reported >= 0) reported else UNSET
        } catch (e: IOException) {
            // Closing the reader cancels any parts already launched before the failure propagates.
            pr.close()
            reader = null
            throw e
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val ds = passthrough
        if (ds != null) return ds.read(buffer, offset, length)
        val pr = reader ?: error("not opened")
        val n = pr.read(buffer, offset, length)
        // Any negative reader result is reported as -1, end of input.
        return if (n < 0) -1 else n
    }

    override fun close() {
        val pr = reader
        reader = null
        pr?.let {
            // The summary is built only when parts were used and debug logging is enabled.
            if (it.usedParts && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.w(TAG, "${openedUri?.host}/…/${openedUri?.lastPathSegment}: read in parts, ${it.summary()}")
            }
            it.close()
        }
        val ds = passthrough
        passthrough = null
        ds?.close()
    }

    override fun getUri(): Uri? = passthrough?.uri ?: openedUri

    override fun getResponseHeaders(): Map<String, List<String>> = passthrough?.responseHeaders ?: headers

    class Factory(
        private val plain: DataSource.Factory,
        private val parts: DataSource.Factory = plain,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = ParallelRangeDataSource(plain, parts)
    }

    /**
     * Wraps an opened nested source and derives from its headers whether the range was honoured,
     * where the resource ends and whether ranges are accepted.
     */
    class Response(
        private val source: DataSource,
        reportedLength: Long,
        offset: Long,
        spec: DataSpec,
        original: DataSpec,
    ) : RangeStream {
        override val acceptsRanges: Boolean
        private val range: ContentRange?
        private val ranged: Boolean
        override val rangeHonoured: Boolean
        override val resourceEnd: Long

        override fun read(target: ByteArray, offset: Int, length: Int): Int =
            source.read(target, offset, length)

        override fun close() = source.close()

        init {
            val requested = spec.length
            range = ContentRange.parse(header(source.responseHeaders, "Content-Range"))
            // A request from position 0 with no length asks for no range, so it always counts as
            // honoured.
            ranged = spec.position != 0L || requested != UNSET
            val rangeStart = range?.start
            // A ranged response without Content-Range, or starting elsewhere, is not honoured.
            rangeHonoured = !ranged || rangeStart == spec.position
            val reportedEnd = range?.total
            // Relative to the original spec's position. Example: position 100 and Content-Range
            // total 5000 give 4900; an open-ended request at offset 0 reporting 2000 bytes gives
            // 2000.
            resourceEnd = when {
                original.length != UNSET -> original.length
                reportedEnd != null -> reportedEnd - original.position
                requested == UNSET && reportedLength != UNSET -> offset + reportedLength
                else -> UNSET
            }
            // Without Content-Range, only a response of known length that advertises byte ranges
            // counts.
            acceptsRanges = if (range != null) {
                true
            } else if (reportedLength == UNSET) {
                false
            } else {
                val rangeUnit = header(source.responseHeaders, "Accept-Ranges")
                rangeUnit != null &&
                    rangeUnit.contains("bytes", ignoreCase = true) &&
                    // Byte offsets only line up with an identity representation.
                    (header(source.responseHeaders, "Content-Encoding")?.equals("identity", ignoreCase = true) ?: true)
            }
        }
    }

    /**
     * Stands for a resource already exhausted at resourceEnd: every read returns -1.
     */
    class Ended(override val resourceEnd: Long) : RangeStream {
        override val acceptsRanges = true
        override val rangeHonoured = true
        override fun read(target: ByteArray, offset: Int, length: Int) = -1
        override fun close() = Unit
    }

    companion object {
        private const val TAG = "ParallelRange"
        private const val UNSET = -1L
        /**
         * Threads are daemon so they do not keep the process alive; the pool creates threads as
         * tasks need them.
         */
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "parallel-range-${threadNumber.incrementAndGet()}").apply { isDaemon = true }
        }

        private val threadNumber = AtomicInteger()

        private fun closeQuietly(source: DataSource) {
            try {
                source.close()
            } catch (e: IOException) {
                // The open already failed; a failing close adds nothing.
            }
        }

        /**
         * Header names match case-insensitively; returns the first value, or null when the header
         * is missing or has no values.
         */
        private fun header(headers: Map<String, List<String>>, name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

        /** Only plain GET requests without a body or gzip flag to a remote HTTP host are read in parts. */
        fun eligible(dataSpec: DataSpec): Boolean {
            val uri = dataSpec.uri
            return dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET && dataSpec.httpBody == null && !dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP) &&
                isRemoteHttp(uri.scheme, uri.host)
        }
    }
}
