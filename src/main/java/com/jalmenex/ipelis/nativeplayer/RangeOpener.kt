package com.jalmenex.ipelis.nativeplayer

import java.io.IOException

/** Opens one byte range of a resource as a [RangeStream]. */
fun interface RangeOpener {
    /**
     * A length of -1 reads to the end. part selects the parts source factory in
     * ParallelRangeDataSource.
     */
    @Throws(IOException::class)
    fun open(offset: Long, length: Long, part: Boolean): RangeStream
}
