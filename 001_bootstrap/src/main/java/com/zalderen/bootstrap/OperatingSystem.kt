/*
 * Detects the host platform from the JVM's os.name and resolves a per-user data directory under
 * it, preferring the APPDATA or XDG_DATA_HOME environment variables and otherwise building the
 * path from user.home; any unrecognized name is treated as Linux.
 */
package com.zalderen.bootstrap

import java.nio.file.Path
import java.nio.file.Paths

enum class OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX;

    /** Per-OS, per-user data directory for `<appName>`. */
    fun appDataDir(appName: String): Path = when (this) {
        WINDOWS -> {
            val base = System.getenv("APPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Roaming"
            Paths.get(base, appName)
        }
        MACOS -> Paths.get(System.getProperty("user.home"), "Library", "Application Support", appName)
        LINUX -> {
            // An unset XDG_DATA_HOME falls back to ~/.local/share, giving e.g.
            // /home/u/.local/share/<appName>.
            val xdg = System.getenv("XDG_DATA_HOME") ?: "${System.getProperty("user.home")}/.local/share"
            Paths.get(xdg, appName)
        }
    }

    companion object {
        fun current(): OperatingSystem {
            // Lowercasing makes the substring checks case-insensitive, so "Mac OS X" becomes "mac
            // os x" and matches "mac".
            val prop = System.getProperty("os.name").lowercase()
            return when {
                "win" in prop -> WINDOWS
                "mac" in prop || "darwin" in prop -> MACOS
                else -> LINUX
            }
        }
    }
}
