package com.jalmenex.ipelis.nativeplayer

/**
 * Maps a video's pixel dimensions to a conventional quality label (`…p`,
 * or `4K` / `8K` for the 2160 and 4320 rungs).
 *
 * The size that is matched is the larger of the frame's shorter side and
 * the height a 16:9 frame of the same longer side would have. It snaps to
 * the nearest rung of the standard ladder when it lies within a few
 * percent of that rung; otherwise the size itself is used as the `…p`
 * value.
 */
object NativePlayerQuality {
    private val LADDER = intArrayOf(144, 240, 360, 480, 540, 720, 1080, 1440, 2160, 4320)

    /**
     * Maximum drift from the nearest standard rung, as a fraction of that
     * rung itself, for the size to still be labelled as that rung.
     */
    private const val RUNG_TOLERANCE = 0.08

    fun label(width: Int, height: Int): String? {
        if (width <= 0 || height <= 0) return null
        val max = maxOf(width, height)
        val min = minOf(width, height)
        val aspectHeight = (max * 9 + 8) / 16
        // The real shorter side, or the 16:9-implied height when that is larger.
        val target = maxOf(min, aspectHeight)
        val nearest = LADDER.minByOrNull { kotlin.math.abs(it - target) } ?: target
        val rung = if (kotlin.math.abs(nearest - target) <= nearest * RUNG_TOLERANCE) nearest else target
        return when (rung) {
            2160 -> "4K"
            4320 -> "8K"
            else -> "${rung}p"
        }
    }
}
