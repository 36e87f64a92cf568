package com.jalmenex.ipelis.nativeplayer

import java.io.Closeable
import java.io.IOException

/** One open range stream. */
interface RangeStream : Closeable {
    val acceptsRanges: Boolean
    /** Whether the stream starts at the requested offset. */
    val rangeHonoured: Boolean
    /**
     * The end is counted from the original request's start, or -1 when unknown.
     */
    val resourceEnd: Long
    @Throws(IOException::class)
    fun read(target: ByteArray, offset: Int, length: Int): Int
}
