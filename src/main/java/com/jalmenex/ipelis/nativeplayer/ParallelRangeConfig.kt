/*
 * Holds fixed tuning defaults in a data class, so callers can change single values with named
 * arguments or copy(), and equals and hashCode compare every field.
 */
package com.jalmenex.ipelis.nativeplayer

/**
 * Byte fields are multiples of 1024: 256L * 1024L is 262144 bytes and maxPartBytes is 1048576.
 * Nanos fields count nanoseconds, so blockNanos is 600 seconds and rescueCheckNanos is a quarter
 * second.
 */
data class ParallelRangeConfig(
    val connections: Int = 4,
    val firstBytes: Long = 256L * 1024L,
    val minPartBytes: Long = 256L * 1024L,
    val maxPartBytes: Long = 1024L * 1024L,
    val slowBytesPerSecond: Long = 600_000L,
    val fastBytesPerSecond: Long = 1_500_000L,
    val fastPartsToRecover: Int = 8,
    val warmupBytes: Long = 256L * 1024L,
    val warmupNanos: Long = 2_000_000_000L,
    val sampleBytes: Long = 512L * 1024L,
    val sampleNanos: Long = 3_000_000_000L,
    val switchMinRemainingBytes: Long = 1024L * 1024L,
    val handoverBytes: Long = 256L * 1024L,
    val partRetries: Int = 1,
    val maxRescues: Int = 2,
    val rescueFactor: Double = 3.0,
    val rescueSlackNanos: Long = 500_000_000L,
    val rescueMinNanos: Long = 1_500_000_000L,
    val rescueBlindNanos: Long = 4_000_000_000L,
    val rescueMinRemainingNanos: Long = 1_000_000_000L,
    val rescueCheckNanos: Long = 250_000_000L,
    val failuresToBlock: Int = 3,
    val blockNanos: Long = 600_000_000_000L,
    // 6 hours
    val rangeIgnoredBlockNanos: Long = 6L * 60L * 60_000_000_000L,
)
