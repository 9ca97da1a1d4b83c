package com.zalderen.launcher.core

import java.nio.file.Files
import java.nio.file.Path

/**
 * Cross-platform file system helpers.
 *
 * Creates these directories on first access:
 * - [appDataDir]: Windows %APPDATA%\GamingAlliance\, Mac ~/Library/Application Support/ZaldeRen/, Linux ~/.local/share/ZaldeRen/
 * - [launchersDir]: <appData>/launchers — holds the downloaded launcher.jar
 * - [gameDir]: <appData>/game
 * - [disabledModsDir]: <appData>/disabled_mods — holds quarantined mods
 * - [logsDir]: <appData>/logs
 * - [mediaDir]: <appData>/media
 */
object Paths {
    const val APP_NAME = "ZaldeRen"

    /**
     * Both checks lowercase os.name, so the JVM's capitalisation doesn't matter.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")
    private val isMac = System.getProperty("os.name").lowercase().let {
        it.contains("mac") || it.contains("darwin")
    }

    /** Root persistent directory for all launcher data. */
    val appDataDir: Path = when {
        isWindows -> {
            // Falls back to the usual roaming folder when APPDATA is unset.
            val appData = System.getenv("APPDATA")
                ?: "${System.getProperty("user.home")}\\AppData\\Roaming"
            java.nio.file.Paths.get(appData, APP_NAME)
        }
        isMac -> java.nio.file.Paths.get(System.getProperty("user.home"), "Library", "Application Support", APP_NAME)
        else -> {
            // XDG_DATA_HOME overrides ~/.local/share, as the XDG base directory spec describes.
            val xdgData = System.getenv("XDG_DATA_HOME")
                ?: "${System.getProperty("user.home")}/.local/share"
            java.nio.file.Paths.get(xdgData, APP_NAME)
        }
    }.also { Files.createDirectories(it) }

    /**
     * Only a path; the file is not created here. createDirectories above succeeds when a folder
     * already exists and throws otherwise, failing this object's init.
     */
    val configPath: Path = appDataDir.resolve("config.json")

    /** Directory holding downloaded launcher JAR(s). */
    val launchersDir: Path = appDataDir.resolve("launchers").also { Files.createDirectories(it) }

    /** Canonical location for the launcher JAR. */
    val launcherJar: Path = launchersDir.resolve("launcher.jar")

    /** Game directory. */
    val gameDir: Path = appDataDir.resolve("game").also { Files.createDirectories(it) }

    /** Quarantine folder for disabled mods. */
    val disabledModsDir: Path = appDataDir.resolve("disabled_mods").also { Files.createDirectories(it) }

    /** Directory for error logs written by [com.zalderen.launcher.core.ErrorHandler]. */
    val logsDir: Path = appDataDir.resolve("logs").also { Files.createDirectories(it) }

    /** Cache directory for downloaded media. */
    val mediaDir: Path = appDataDir.resolve("media").also { Files.createDirectories(it) }
}
