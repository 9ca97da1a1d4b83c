package com.zalderen.launcher.data.game

import oshi.SystemInfo

/**
 * Host hardware probe backed by OSHI.
 *
 * Only the bits the launcher actually needs are read:
 *  - total physical RAM
 */
object SystemSpec {

    const val MIN_RAM_MB = 4096

    const val OPTIMAL_RAM_MB = 8192

    /**
     * Total physical RAM in MB via OSHI; 16 GB if probing fails.
     */
    fun totalMemoryMb(): Int = runCatching {
        (SystemInfo().hardware.memory.total / (1024 * 1024)).toInt()
    }.getOrDefault(16_384)
}
