package com.jalmenex.ipelis.nativeplayer

import android.media.MediaDrm

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/** Widevine handling: patches a Widevine `pssh` into init segments that lack one. */
internal object NativePlayerDrm {

    /** Widevine's DRM system ID. */
    val WIDEVINE_SYSTEM_ID = byteArrayOf(
        0xed.toByte(), 0xef.toByte(), 0x8b.toByte(), 0xa9.toByte(),
        0x79, 0xd6.toByte(), 0x4a, 0xce.toByte(), 0xa3.toByte(), 0xc8.toByte(),
        0x27, 0xdc.toByte(), 0xd5.toByte(), 0x1d, 0x21, 0xed.toByte()
    )

    /**
     * Wraps the segment source and patches a Widevine `pssh` into responses small enough
     * to be an init segment. Larger or unsized responses are passed straight through.
     */
    class InjectingDataSource(private val upstream: DataSource) : DataSource {
        // Non-null while the current response has been buffered and patched; read then serves
        // these bytes and never touches upstream.
        private var patched: ByteArray? = null
        private var position = 0

        override fun addTransferListener(transferListener: TransferListener) =
            upstream.addTransferListener(transferListener)

        // Reset on every open so a passthrough response never serves bytes buffered for an earlier
        // one.
        override fun open(dataSpec: DataSpec): Long {
            patched = null
            position = 0
            val length = upstream.open(dataSpec)
            // Only responses of known length up to MAX_INIT_BYTES are buffered and patched.
            if (length == C.LENGTH_UNSET.toLong() || length <= 0 || length > MAX_INIT_BYTES) {
                return length
            }
            // Safe to narrow: the check above caps length at MAX_INIT_BYTES.
            val bytes = ByteArray(length.toInt())
            var filled = 0
            while (filled < bytes.size) {
                val read = upstream.read(bytes, filled, bytes.size - filled)
                // An early end keeps only the bytes that arrived; data is trimmed to that count.
                if (read == C.RESULT_END_OF_INPUT) break
                filled += read
            }
            val data = if (filled == bytes.size) bytes else bytes.copyOf(filled)
            patched = injectWidevinePssh(data) ?: data
            // The reported length is the patched size, larger than upstream's by the pssh size
            // when a box was inserted.
            return patched!!.size.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // Unsized or large responses stream straight from upstream.
            val source = patched ?: return upstream.read(buffer, offset, length)
            if (position >= source.size) return C.RESULT_END_OF_INPUT
            val count = minOf(length, source.size - position)
            System.arraycopy(source, position, buffer, offset, count)
            position += count
            return count
        }

        override fun close() {
            patched = null
            upstream.close()
        }

        override fun getUri() = upstream.uri
        override fun getResponseHeaders() = upstream.responseHeaders
    }

    const val MAX_INIT_BYTES = 16 * 1024

    /** Returns an init segment carrying the Widevine header, or null to leave it alone. */
    fun injectWidevinePssh(init: ByteArray): ByteArray? {
        // The type at offset 4 requires the file to start with an `ftyp` box.
        if (init.size < 16 || init.size > MAX_INIT_BYTES || init.type(4) != "ftyp") return null
        val moov = init.topLevelBox("moov") ?: return null
        // Skips the 8-byte size and type header of moov.
        val moovBody = init.copyOfRange(moov.first + 8, moov.first + moov.second)
        // Any Widevine pssh already in moov, at any depth, leaves the init unchanged.
        if (hasWidevinePssh(moovBody)) return null
        val keyIds = keyIds(init)
        if (keyIds.isEmpty()) return null

        val pssh = psshBox(keyIds, scheme(init))
        // The pssh becomes moov's last child. Example: moov at 24 with size 800 and a 56-byte pssh
        // gives insertAt 824, moov size 856, and later boxes shift by 56.
        val insertAt = moov.first + moov.second
        val result = ByteBuffer.allocate(init.size + pssh.size)
        result.put(init, 0, insertAt)
        result.put(pssh)
        result.put(init, insertAt, init.size - insertAt)
        val bytes = result.array()
        // The inserted box changes the moov size; patch its size field in place.
        ByteBuffer.wrap(bytes).putInt(moov.first, moov.second + pssh.size)
        return bytes
    }

    /** Every distinct KID a `tenc` declares. */
    fun keyIds(data: ByteArray): List<ByteArray> {
        val moov = data.topLevelBox("moov") ?: return emptyList()
        val keyIds = mutableListOf<ByteArray>()
        // Scan the moov body byte by byte for `tenc` box types.
        var cursor = moov.first + 8
        val end = moov.first + moov.second
        // A `tenc` box has its type, then 4 bytes of version and flags, then 4 more bytes, then
        // the 16-byte KID.
        while (cursor + 4 <= end) {
            if (data.type(cursor) == "tenc"
                // the 16-byte KID sits 12 bytes after the box type
                && cursor + 28 <= end && cursor >= 4
                // The size before the type must fit a whole tenc, or the bytes only spell it (a
                // size ending in 0x74 before `enca`/`encv` reads as "tenc").
                && u32(data, cursor - 4) in 32L..(end - cursor + 4L)
            ) {
                val kid = data.copyOfRange(cursor + 12, cursor + 28)
                if (keyIds.none { it.contentEquals(kid) }) keyIds.add(kid)
                // Skip the matched type; any byte after it may still start another `tenc`.
                cursor += 4
                continue
            }
            cursor += 1
        }
        return keyIds
    }

    /** The box of type [wanted] directly inside the file, not one nested with the same name. */
    private fun ByteArray.topLevelBox(wanted: String): Pair<Int, Int>? {
        var offset = 0
        while (offset + 8 <= size) {
            // Read as unsigned so sizes of 2^31 or more stay positive.
            val boxSize = u32(this, offset)
            // Size 0 (to end of file) and 1 (64-bit size) are below 8, so such a file yields null,
            // as does a box that runs past the end.
            if (boxSize < 8 || offset + boxSize > size) return null
            if (type(offset + 4) == wanted) return Pair(offset, boxSize.toInt())
            offset += boxSize.toInt()
        }
        return null
    }

    /** True when the subtree already names Widevine, however it was laid out. */
    private fun hasWidevinePssh(moovBody: ByteArray): Boolean {
        var offset = 0
        // Steps one byte at a time, so a pssh nested at any depth is found. The system ID follows
        // the type and 4 bytes of version and flags.
        while (offset + 24 <= moovBody.size) {
            if (moovBody.type(offset) == "pssh" && moovBody.copyOfRange(offset + 8, offset + 24)
                    .contentEquals(WIDEVINE_SYSTEM_ID)
            ) return true
            offset++
        }
        return false
    }

    /** The `schm` scheme (`cenc`/`cbcs`), taken from the init so we don't invent it. */
    private fun scheme(init: ByteArray): String? {
        // Returns the first `schm` anywhere in the file; its scheme type follows 4 bytes of
        // version and flags.
        var offset = 4
        while (offset + 8 <= init.size) {
            if (init.type(offset) == "schm") return init.type(offset + 8)
            offset++
        }
        return null
    }

    /**
     * Big-endian, as ISO BMFF box fields are.
     */
    private fun u32(bytes: ByteArray, offset: Int): Long =
        ((bytes[offset].toLong() and 0xff) shl 24) or
                ((bytes[offset + 1].toLong() and 0xff) shl 16) or
                ((bytes[offset + 2].toLong() and 0xff) shl 8) or
                (bytes[offset + 3].toLong() and 0xff)

    /**
     * Non-ASCII bytes decode to replacement characters, so they never equal an ASCII box type.
     */
    private fun ByteArray.type(offset: Int) =
        String(this, offset, 4, Charsets.UTF_8)

    /** The Widevine `pssh` for [keyIds]. */
    fun psshBox(keyIds: List<ByteArray>, protectionScheme: String?): ByteArray {
        val body = widevineHeader(keyIds, protectionScheme)
        // Header, version and flags, system ID, data size. Example: one KID and scheme `cenc` give
        // a 24-byte body and a 56-byte box.
        val boxSize = 8 + 4 + 16 + 4 + body.size
        val out = ByteBuffer.allocate(boxSize)
        out.putInt(boxSize)
        out.put("pssh".toByteArray(Charsets.UTF_8))
        // Version 0 carries no KID list in the box; the KIDs live only in the data.
        out.putInt(0) // version and flags
        out.put(WIDEVINE_SYSTEM_ID)
        out.putInt(body.size)
        out.put(body)
        return out.array()
    }

    /** The Widevine header blob, as a hand-encoded protobuf. */
    fun widevineHeader(keyIds: List<ByteArray>, protectionScheme: String?): ByteArray {
        val bytes = ByteArrayOutputStream()
        for (keyId in keyIds) {
            bytes.write(0x12) // field 2, length-delimited: key_id
            // A single byte is a valid varint length only below 128; KIDs from keyIds are 16
            // bytes.
            bytes.write(keyId.size)
            bytes.write(keyId)
        }
        if (protectionScheme != null && protectionScheme.length == 4) {
            // field 9, varint: the scheme as a 32-bit fourcc
            bytes.write(0x48)
            // The four bytes read big-endian and unsigned; `cenc` is at least 2^28, so it takes 5
            // varint bytes.
            bytes.write(varint(ByteBuffer.wrap(protectionScheme.toByteArray(Charsets.UTF_8)).int.toLong() and 0xffffffffL))
        }
        return bytes.toByteArray()
    }

    /** Whether the device's MediaDrm supports the Widevine scheme. */
    fun widevineSupported(): Boolean = try {
        // Any exception counts as unsupported.
        MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)
    } catch (e: Exception) {
        false
    }

    private fun varint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var rest = value
        // Emits 7 bits at a time, lowest first, with the high bit on all but the last byte.
        // Example: 300 gives 0xAC 0x02.
        while ((rest and 0x7fL.inv()) != 0L) {
            out.write(((rest and 0x7f) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write((rest and 0x7f).toInt())
        return out.toByteArray()
    }
}
