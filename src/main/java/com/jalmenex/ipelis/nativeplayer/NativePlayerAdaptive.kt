package com.jalmenex.ipelis.nativeplayer

import android.util.Log
import unnamed.b90
import unnamed.ca4
import unnamed.dx
import unnamed.ky
import unnamed.nj2
import unnamed.oj2
import unnamed.ri1
import unnamed.tx1
import unnamed.wa0
import unnamed.x8
import unnamed.y8

/**
 * Adaptive track selection whose first pick is capped by the bitrate of the chunk
 * already downloaded, then adapts normally.
 */
object NativePlayerAdaptive {

    class Factory : x8() {
        override fun createAdaptiveTrackSelection(
            group: ca4,
            tracks: IntArray,
            type: Int,
            bandwidthMeter: dx,
            adaptationCheckpoints: tx1,
        ): y8 =
            SteadyStart(group, tracks, type, bandwidthMeter, adaptationCheckpoints)
    }

    class SteadyStart(
        group: ca4,
        tracks: IntArray,
        type: Int,
        private val meter: dx,
        adaptationCheckpoints: tx1,
    ) : y8(
        group, tracks, type, meter,
        10_000L,
        25_000L,
        25_000L,
        1279,
        719,
        0.7f,
        0.75f,
        adaptationCheckpoints,
        wa0.a,
        ky.DEFAULT_FORMAT_COMPARATOR,
    ) {
        /**
         * A downloadedBitrate of 0 means there is no start cap.
         */
        private var first = true
        private var downloadedBitrate = 0

        // A 1 Mbps estimate is treated as "no real measurement yet".
        private fun measured() = meter.bitrateEstimate != 1_000_000L

        override fun canSelectFormat(format: ri1, trackBitrate: Int, effectiveBitrate: Long): Boolean =
            if (downloadedBitrate > 0) {
                // With no measurement yet, the cap alone decides and the superclass check is
                // skipped.
                if (!measured()) trackBitrate <= downloadedBitrate
                else if (!first) {
                    // Once measured and past the first selection, the start cap is dropped.
                    downloadedBitrate = 0
                    super.canSelectFormat(format, trackBitrate, effectiveBitrate)
                } else trackBitrate <= downloadedBitrate &&
                    super.canSelectFormat(format, trackBitrate, effectiveBitrate)
            } else super.canSelectFormat(format, trackBitrate, effectiveBitrate)

        // Discontinuities, rebuffers and chunk cancels are not acted on.
        override fun onDiscontinuity() {}

        override fun onRebuffer() {}

        override fun shouldCancelChunkLoad(playbackPositionUs: Long, loadingChunk: b90?, queue: List<nj2>?): Boolean =
            false

        override fun updateSelectedTrack(
            playbackPositionUs: Long,
            bufferedDurationUs: Long,
            availableDurationUs: Long,
            queue: List<nj2>,
            mediaChunkIterators: Array<out oj2>,
        ) {
            val wasFirst = first
            // The last queued chunk's bitrate caps the first selection.
            val downloaded = queue.lastOrNull()?.d
            // Only the first update records the cap. With no queued chunk or a non-positive value
            // it stays 0, which turns the cap off in canSelectFormat.
            if (wasFirst) downloadedBitrate = downloaded?.k?.takeIf { it > 0 } ?: 0
            super.updateSelectedTrack(
                playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators,
            )
            // This is cleared only after the superclass update, so canSelectFormat calls made
            // during it still count as the first selection.
            first = false
            // This block only logs. A single-track group offers no choice to report.
            if (wasFirst && length > 1) {
                // The usable speed is 0.7 of the estimate. For example, 4,000,000 bps gives
                // 2,800,000, which is logged as 2800k.
                val speed = (meter.bitrateEstimate * 0.7f).toLong()
                val viable = (0 until length).map { getFormat(it) }
                // First format whose bitrate fits the usable speed, reported for comparison.
                val feasible = viable.firstOrNull { it.k <= speed }
                Log.w(
                    "NativePlayer",
                    "adaptive start: downloaded=${downloaded?.x ?: 0}p " +
                        "${(downloaded?.k ?: 0) / 1000}k, speed ${if (measured()) "measured" else "not measured"} " +
                        "(usable ${speed / 1000L}k) -> ${selectedFormat.x}p " +
                        "(Media3 alone: ${feasible?.x ?: 0}p)",
                )
            }
        }
    }
}
