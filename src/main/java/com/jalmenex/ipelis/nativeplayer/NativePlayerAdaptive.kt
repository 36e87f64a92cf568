/*
 * Builds Media3 adaptive track selections that hold the first quality pick at or below the bitrate
 * of the last chunk already queued, then fall back to the library's normal adaptation. The factory
 * hands each group to SteadyStart with the library's default tuning. On its first
 * updateSelectedTrack call, SteadyStart records the queued chunk's bitrate, and the base selection
 * logic then consults canSelectFormat, where that cap is applied. The cap is cleared only after
 * the first selection, once a bandwidth estimate differs from the initial one.
 */
package com.jalmenex.ipelis.nativeplayer

import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.source.chunk.Chunk
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.google.common.collect.ImmutableList

/**
 * Adaptive track selection whose first pick is capped by the bitrate of the chunk
 * already downloaded, then adapts normally.
 */
object NativePlayerAdaptive {

    /**
     * Replaces only the construction step, so the base factory's checkpoints and bandwidth meter
     * pass straight through.
     */
    class Factory : AdaptiveTrackSelection.Factory() {
        override fun createAdaptiveTrackSelection(
            group: TrackGroup,
            tracks: IntArray,
            type: Int,
            bandwidthMeter: BandwidthMeter,
            adaptationCheckpoints: ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint>,
        ): AdaptiveTrackSelection =
            SteadyStart(group, tracks, type, bandwidthMeter, adaptationCheckpoints)
    }

    class SteadyStart(
        group: TrackGroup,
        tracks: IntArray,
        type: Int,
        private val meter: BandwidthMeter,
        adaptationCheckpoints: ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint>,
    ) : AdaptiveTrackSelection(
        group, tracks, type, meter,
        DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS.toLong(),
        DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS.toLong(),
        DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS.toLong(),
        DEFAULT_MAX_WIDTH_TO_DISCARD,
        DEFAULT_MAX_HEIGHT_TO_DISCARD,
        DEFAULT_BANDWIDTH_FRACTION,
        DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
        adaptationCheckpoints,
        Clock.DEFAULT,
    ) {
        /**
         * Stays true until the first updateSelectedTrack finishes, and it decides both when the
         * cap is captured and when it may be dropped.
         */
        private var first = true
        /**
         * Zero means no cap; it is set only on the first selection and cleared only inside
         * canSelectFormat.
         */
        private var downloadedBitrate = 0

        // A 1 Mbps estimate is treated as "no real measurement yet".
        private fun measured() = meter.bitrateEstimate != NativePlayerSource.INITIAL_BITRATE_ESTIMATE

        override fun canSelectFormat(format: Format, trackBitrate: Int, effectiveBitrate: Long): Boolean =
            if (downloadedBitrate > 0) {
                // Without a real estimate, the base bandwidth test is skipped and only the cap
                // applies, so the cap also persists across later selections. Example: a 2,000k cap
                // with tracks of 4,000k, 2,000k and 800k rejects only the 4,000k track.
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

        override fun shouldCancelChunkLoad(playbackPositionUs: Long, loadingChunk: Chunk, queue: List<MediaChunk>): Boolean =
            false

        override fun updateSelectedTrack(
            playbackPositionUs: Long,
            bufferedDurationUs: Long,
            availableDurationUs: Long,
            queue: List<MediaChunk>,
            mediaChunkIterators: Array<out MediaChunkIterator>,
        ) {
            val wasFirst = first
            // The last queued chunk's bitrate caps the first selection.
            val downloaded = queue.lastOrNull()?.trackFormat
            // A missing chunk or an unknown bitrate (zero or negative) leaves the cap at zero, so
            // selection proceeds uncapped.
            if (wasFirst) downloadedBitrate = downloaded?.bitrate?.takeIf { it > 0 } ?: 0
            super.updateSelectedTrack(
                playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators,
            )
            // It is cleared after super so that the cap captured above still counts as the first
            // selection inside canSelectFormat.
            first = false
            if (wasFirst && length > 1) {
                val speed = (meter.bitrateEstimate * DEFAULT_BANDWIDTH_FRACTION).toLong()
                // Base formats are ordered by descending bitrate, so the first fit is the highest
                // one the library alone would allow.
                val formats = (0 until length).map { getFormat(it) }
                // First format whose bitrate fits the usable speed, reported for comparison.
                val feasible = formats.firstOrNull { it.bitrate <= speed }
                Log.w(
                    "NativePlayer",
                    "adaptive start: downloaded=${downloaded?.height ?: 0}p " +
                        "${(downloaded?.bitrate ?: 0) / 1000}k, speed ${if (measured()) "measured" else "not measured"} " +
                        "(usable ${speed / 1000L}k) -> ${selectedFormat.height}p " +
                        "(Media3 alone: ${feasible?.height ?: 0}p)",
                )
            }
        }
    }
}
