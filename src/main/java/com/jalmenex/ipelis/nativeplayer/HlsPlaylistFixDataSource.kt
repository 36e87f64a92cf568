package com.jalmenex.ipelis.nativeplayer

import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

// Rewrites HLS playlists whose variant BANDWIDTH values are off by a factor of
// 1000; any other response is passed on as is.

class HlsPlaylistFixDataSource private constructor(private val upstream: DataSource) : DataSource {
  // Either the entire playlist to be served or null to pass the upstream along.
  private var buffered: ByteArray? = null
  /**
   * Index of the next buffered byte that read serves.
   */
  private var readAt = 0
  // Whether what remains to be served is still to be read from upstream.
  private var tail = false

  class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
    override fun createDataSource(): DataSource = HlsPlaylistFixDataSource(upstream.createDataSource())
  }

  /**
   * Resets per-open state, so a reused instance never serves a previous body.
   */
  override fun open(dataSpec: DataSpec): Long {
    buffered = null
    readAt = 0
    tail = false

    val length = upstream.open(dataSpec)

    // Only a whole-resource request carrying flag 1 may be a playlist to fix;
    // anything else is passed through as is.

    val mayBeMaster =
      dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP) && dataSpec.position == 0L && dataSpec.length == -1L
    // A declared length over MAX_BYTES skips buffering. An unknown length (negative) is still
    // buffered.
    if (!mayBeMaster || length > MAX_BYTES) return length

    // Sized to the declared length when known, otherwise 16 KiB.
    val out = ByteArrayOutputStream(if (length in 1..MAX_BYTES) length.toInt() else 16 * 1024)
    val chunk = ByteArray(16 * 1024)
    // Stops after the chunk that passes MAX_BYTES, so at most MAX_BYTES plus 16 KiB is held.
    while (out.size() <= MAX_BYTES) {
      val read = upstream.read(chunk, 0, chunk.size)
      if (read == -1) break
      out.write(chunk, 0, read)
    }
    val body = out.toByteArray()

    if (out.size() > MAX_BYTES) {
      // Too large: serve what has been read, then continue from upstream.
      buffered = body
      tail = true
      // The total is unknown once the rest comes from upstream.
      return -1L
    }

    // If decoding or fixing throws, the original bytes are served unchanged.
    val fixed = runCatching { HlsBandwidthFix.fix(String(body, Charsets.UTF_8)) }.getOrNull()
    return if (fixed != null) {
      Log.w(TAG, "${dataSpec.uri.host}: BANDWIDTH of the variants off by 1000, fixed")
      // A rewrite changes the size, so the length returned is that of the fixed bytes.
      fixed.toByteArray(Charsets.UTF_8).also { buffered = it }.size.toLong()
    } else {
      buffered = body
      body.size.toLong()
    }
  }

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    val b = buffered ?: return upstream.read(buffer, offset, length)
    if (length == 0) return 0

    return if (readAt < b.size) {
      val n = minOf(length, b.size - readAt)
      System.arraycopy(b, readAt, buffer, offset, n)
      readAt += n
      n
    } else if (tail) {
      upstream.read(buffer, offset, length)
    } else {
      -1
    }
  }

  override fun addTransferListener(transferListener: TransferListener) {
    upstream.addTransferListener(transferListener)
  }

  override fun getUri(): Uri? = upstream.uri

  override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

  override fun close() {
    buffered = null
    tail = false
    upstream.close()
  }

  private companion object {
    const val TAG = "NativePlayer"
    // Responses larger than this are streamed instead of being fixed.
    const val MAX_BYTES = 4 * 1024 * 1024
  }
}
