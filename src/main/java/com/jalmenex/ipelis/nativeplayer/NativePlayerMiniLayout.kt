package com.jalmenex.ipelis.nativeplayer

import kotlin.math.absoluteValue
import kotlin.math.sqrt

/**
 * Geometry helpers for the floating mini player: its size for a video aspect,
 * its resting spot inside the available bounds, and whether it should float.
 */
object NativePlayerMiniLayout {
    const val MARGIN_DP = 12f
    const val WIDE_WIDTH_DP = 208f

    // Fixed area (208 × 117 dp) kept for every aspect; the aspect itself is
    // clamped to [TALLEST, WIDEST].
    private const val AREA_DP2 = 24336f
    private const val WIDEST = 2.0f
    private const val TALLEST = 0.5f

    // Widest picture ratio accepted by pictureShape, in either orientation.
    private const val LIMIT = 2.39f

    data class Leaving(
        val playing: Boolean,
        val hasPicture: Boolean,
        val backgroundAudio: Boolean,
        val television: Boolean,
        val adShowing: Boolean,
        val launchingAnother: Boolean,
    )

    /**
     * Whether the player should float as a mini view when leaving: it must be
     * playing a picture, and not be background audio, a TV, an ad or a launch
     * of another screen.
     */
    fun floats(leaving: Leaving): Boolean =
        leaving.playing && leaving.hasPicture && !leaving.backgroundAudio && !leaving.television &&
            !leaving.adShowing && !leaving.launchingAnother

    /**
     * Width/height pair for the picture, limited to [LIMIT]:1 in either
     * orientation; 16:9 when the size is unknown.
     */
    fun pictureShape(width: Int, height: Int): Pair<Int, Int> {
        if (width > 0 && height > 0) {
            val ratio = width.toFloat() / height
            if (ratio > LIMIT) {
                // The source size is dropped here: 3000×1000 (ratio 3) becomes 239:100.
                return Pair(239, 100)
            }
            if (ratio < 1f / LIMIT) {
                return Pair(100, 239)
            }
            return Pair(width, height)
        }
        return Pair(16, 9)
    }

    data class Size(val width: Float, val height: Float)

    /**
     * Fixed-area size for the given aspect, clamped to [TALLEST]..[WIDEST];
     * falls back to 16:9 when the aspect is missing, not positive or NaN.
     */
    fun size(aspect: Float?): Size {
        val safeAspect = aspect?.takeIf { it > 0f && !it.isNaN() } ?: (16f / 9f)
        val clamped = safeAspect.coerceIn(TALLEST, WIDEST)
        /**
         * Width × height always equals AREA_DP2: 16:9 gives sqrt(43264) = 208 by sqrt(13689) =
         * 117, and aspect 2 gives about 220.6 by 110.3.
         */
        return Size(sqrt(AREA_DP2 * clamped), sqrt(AREA_DP2 / clamped))
    }

    data class Spot(val x: Float, val y: Float)

    data class Area(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        fun overlaps(other: Area): Boolean =
            left < other.right && other.left < right && top < other.bottom && other.top < bottom
    }

    private fun grownBy(area: Area, by: Float): Area =
        Area(area.left - by, area.top - by, area.right + by, area.bottom + by)

    /**
     * Resting spot: bottom-right by default (bottom-left for right-to-left);
     * with [wanted], snaps to the horizontal side nearer to its center and keeps
     * its y clamped in bounds, then moves vertically clear of [keepClear]
     * (at most four attempts).
     */
    fun rest(
        wanted: Spot?,
        size: Size,
        area: Area,
        keepClear: List<Area> = emptyList(),
        rightToLeft: Boolean = false,
    ): Spot {
        val lo = area.left + MARGIN_DP
        // coerceAtLeast keeps hi >= lo when the bounds are narrower than the mini view plus
        // margins, so x pins to the left margin; likewise hiv >= lov lets the y coerceIn below
        // never get an empty range.
        val hi = (area.right - MARGIN_DP - size.width).coerceAtLeast(lo)
        val lov = area.top + MARGIN_DP
        val hiv = (area.bottom - MARGIN_DP - size.height).coerceAtLeast(lov)
        var x = if (wanted == null) {
            if (rightToLeft) lo else hi
        } else {
            val centerX = wanted.x + size.width / 2f
            val mid = (area.left + area.right) / 2f
            if (centerX < mid) lo else hi
        }
        var y = (wanted?.y ?: hiv).coerceIn(lov, hiv)
        // At most four moves, none when keepClear is empty; after the last move the spot is
        // returned even if it still overlaps an area.
        repeat(keepClear.size.coerceAtMost(4)) {
            val candidate = Area(x, y, x + size.width, y + size.height)
            // The candidate is grown by MARGIN_DP, so a margin of clearance is required, and only
            // the first overlapping area is handled per pass.
            val collision = keepClear.firstOrNull { it.overlaps(grownBy(candidate, MARGIN_DP)) }
                ?: return Spot(x, y)
            val above = collision.top - MARGIN_DP - size.height
            val below = collision.bottom + MARGIN_DP
            val aboveFits = above >= lov
            val belowFits = below <= hiv
            // When neither side of the collision fits, y goes to the edge with more room beside
            // it.
            y = when {
                aboveFits && belowFits ->
                    if ((above - y).absoluteValue <= (below - y).absoluteValue) above else below
                aboveFits -> above
                belowFits -> below
                else -> if (collision.top - lov >= hiv + size.height - collision.bottom) lov else hiv
            }
        }
        return Spot(x, y)
    }
}
