/*
 * Parses an HTTP Content-Range value such as "bytes 0-499/1234" into inclusive byte bounds and an
 * optional total.
 */
package com.jalmenex.ipelis.nativeplayer

internal data class ContentRange(
    val start: Long,
    val endInclusive: Long,
    val total: Long?,
) {
    companion object {
        private val pattern = Regex("""^\s*bytes\s+(\d+)\s*-\s*(\d+)\s*/\s*(\d+|\*)\s*$""")

        fun parse(value: String?): ContentRange? {
            val match = pattern.find(value ?: return null) ?: return null
            // Digits too long for a Long make the whole parse return null.
            val start = match.groupValues[1].toLongOrNull() ?: return null
            val endInclusive = match.groupValues[2].toLongOrNull() ?: return null
            // A reversed range such as "bytes 500-499/1000" is rejected.
            if (endInclusive < start) return null

            // A "*" total gives a null total.
            return ContentRange(
                start = start,
                endInclusive = endInclusive,
                total = match.groupValues[3].toLongOrNull(),
            )
        }
    }
}
