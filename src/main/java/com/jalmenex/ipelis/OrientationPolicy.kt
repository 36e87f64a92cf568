/*
 * Chooses a screen orientation, treating a smallest screen width of 600dp or more as a tablet.
 */
package com.jalmenex.ipelis

import android.content.pm.ActivityInfo

object OrientationPolicy {
    const val TABLET_MIN_WIDTH_DP = 600

    /**
     * True when exactly one width is at least 600dp, e.g. 599→600 gives true and 600→720 gives
     * false.
     */
    fun crossesTabletLine(
        oldSmallestWidthDp: Int,
        newSmallestWidthDp: Int,
    ): Boolean = (oldSmallestWidthDp >= TABLET_MIN_WIDTH_DP) != (newSmallestWidthDp >= TABLET_MIN_WIDTH_DP)

    fun requestedOrientation(
        isTelevision: Boolean,
        smallestScreenWidthDp: Int,
    ): Int = when {
        // Television is checked first, so it is forced to landscape at any width.
        isTelevision -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
