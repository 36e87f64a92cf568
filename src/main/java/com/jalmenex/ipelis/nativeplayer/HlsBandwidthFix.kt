package com.jalmenex.ipelis.nativeplayer

/**
 * Detects HLS playlists whose variant `BANDWIDTH` values are off by a factor
 * of 1000 and rescales them.
 */
internal object HlsBandwidthFix {
  // Bitrates below this are implausibly low.
  private const val ABSURDLY_LOW = 16_000L

  // Bitrates at or above this are implausibly high.
  private const val ABSURDLY_HIGH = 100_000_000L

  private val variantLine = Regex("""^#EXT-X-(I-FRAME-)?STREAM-INF:""")
  /**
   * The lookbehind keeps BANDWIDTH from matching inside a longer attribute name. Group 1 marks
   * AVERAGE-BANDWIDTH.
   */
  private val bandwidth = Regex("""(?<![A-Z-])(AVERAGE-)?BANDWIDTH=(\d+)""")

  // null => the playlist needs no change.
  // non-null => the fixed one.

  fun fix(text: String): String? {
    // Only text that starts with #EXTM3U, after an optional BOM or whitespace, is treated as a
    // playlist.
    if (!text.trimStart('\uFEFF', ' ', '\r', '\n', '\t').startsWith("#EXTM3U")) return null

    val lines = text.split('\n')

    val bitrates =
      lines
        .filter { it.contains(variantLine) }
        .mapNotNull {
          // Only plain BANDWIDTH decides the scaling. AVERAGE-BANDWIDTH is rescaled but never
          // judged.
          bandwidth
            .findAll(it)
            .firstOrNull { m -> m.groupValues[1].isEmpty() }
            ?.groupValues
            ?.get(2)
            ?.toLongOrNull()
        }

    if (bitrates.isEmpty()) return null

    // Example: [1_500_000_000, 3_000_000_000] becomes [1_500_000, 3_000_000]. [2_000, 5_000]
    // becomes [2_000_000, 5_000_000]. [2_000, 200_000_000] is left as is.
    val rescale: (Long) -> Long =
      if (bitrates.none { it < ABSURDLY_HIGH } && bitrates.none { it / 1000 < ABSURDLY_LOW }) {
        // All bitrates implausibly high: scale them down by 1000.
        { it / 1000 }
      } else if (bitrates.any { it >= ABSURDLY_LOW } || bitrates.any { it * 1000 >= ABSURDLY_HIGH }) {
        // At least one plausible bitrate: leave the playlist as is.
        return null
      } else {
        // All bitrates implausibly low: scale them up by 1000.
        { it * 1000 }
      }

    return lines.joinToString("\n") { line ->
      // Rescales BANDWIDTH and AVERAGE-BANDWIDTH on variant lines; the new value is at least 1.
      if (!variantLine.containsMatchIn(line)) line
      else
        bandwidth.replace(line) {
          // Values too long for a Long are kept verbatim. The floor of 1 stops a small value
          // divided by 1000 from becoming 0.
          val n = it.groupValues[2].toLongOrNull() ?: return@replace it.value
          "${it.groupValues[1]}BANDWIDTH=${rescale(n).coerceAtLeast(1)}"
        }
    }
  }
}
