package com.jalmenex.ipelis.nativeplayer

import java.util.concurrent.ConcurrentHashMap

/** Health is tracked per media origin and outlives individual readers. */
object ParallelRangeHosts {
    private const val MAX_HOSTS = 256
    private val hosts = ConcurrentHashMap<String, ParallelRangeHost>()

    fun of(key: String): ParallelRangeHost {
        // Past 256 origins all state is dropped, so every origin starts fresh.
        if (hosts.size > MAX_HOSTS) hosts.clear()
        return hosts.getOrPut(key) { ParallelRangeHost() }
    }
}
