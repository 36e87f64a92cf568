/*
 * Holds per-origin state that decides whether reads may be split: parallel reads need ranges
 * accepted, a slow single stream, and no active block. Speed reports switch slow mode on or off;
 * repeated failures or an ignored range block parallel reads for a set time. Mutators are
 * synchronized, and the three public fields are volatile for unlocked reads.
 */
package com.jalmenex.ipelis.nativeplayer

/** Per-origin state deciding whether parallel range reads are allowed, with failure blocking. */
class ParallelRangeHost(
    private val config: ParallelRangeConfig = ParallelRangeConfig(),
) {
    @Volatile
    var ranges = false
        private set
    @Volatile
    var slow = false
        private set
    @Volatile
    var partNanosPerByte = 0.0
        private set

    private var blocked = false
    private var blockedUntil = 0L
    private var failures = 0
    private var fastParts = 0

    @Synchronized
    fun parallelAllowed(now: Long): Boolean {
        if (blocked) {
            // Compared by subtraction so nanoTime wrap-around still orders correctly.
            if (now - blockedUntil < 0) return false
            blocked = false
        }
        return ranges && slow
    }

    fun noteRanges(accepted: Boolean) {
        if (accepted) ranges = true
    }

    /** A slow single stream turns slow mode on; a fast one turns it off. */
    @Synchronized
    fun noteSingleSpeed(bytesPerSecond: Long) {
        when {
            // Speeds between the two thresholds leave slow unchanged.
            bytesPerSecond < config.slowBytesPerSecond -> {
                slow = true
                fastParts = 0
            }
            bytesPerSecond > config.fastBytesPerSecond -> slow = false
        }
    }

    @Synchronized
    fun notePartCost(nanosPerByte: Double) {
        partNanosPerByte = when {
            // The first or a cheaper sample is taken outright; a costlier one moves 10% toward it,
            // e.g. 2.0 then 4.0 gives 2.2.
            partNanosPerByte == 0.0 || nanosPerByte < partNanosPerByte -> nanosPerByte
            else -> partNanosPerByte + (nanosPerByte - partNanosPerByte) * 0.1
        }
    }

    /** Consecutive fast parts clear slow mode. */
    @Synchronized
    fun notePartSpeed(bytesPerSecond: Long) {
        if (bytesPerSecond <= config.fastBytesPerSecond) {
            fastParts = 0
            return
        }
        fastParts++
        if (fastParts >= config.fastPartsToRecover) {
            fastParts = 0
            slow = false
        }
    }

    @Synchronized
    fun noteFailure(now: Long) {
        failures++
        if (failures >= config.failuresToBlock) {
            failures = 0
            block(now, config.blockNanos)
        }
    }

    @Synchronized
    fun noteSuccess() {
        failures = 0
    }

    @Synchronized
    fun noteRangeIgnored(now: Long) {
        block(now, config.rangeIgnoredBlockNanos)
    }

    private fun block(now: Long, nanos: Long) {
        blocked = true
        blockedUntil = now + nanos
    }
}
