package com.zalderen.launcher

/**
 * Top-level navigation targets.
 */
enum class Screen {
    /**
     * Declared first, so Boot has ordinal 0 and sorts before Login.
     */
    Boot,
    Login,
    Home
}
