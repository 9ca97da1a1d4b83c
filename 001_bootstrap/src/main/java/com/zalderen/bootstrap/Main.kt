/*
 * Starts the launcher in a child JVM and hands back its exit code. It first finds the data
 * directory and commits a staged launcher update if that update is newer. It then extracts the
 * launcher bundled inside this jar when the deployed one is missing, has no readable build time,
 * or is older. Build times come from each jar's Implementation-Build-Time manifest attribute and
 * are compared as numbers, with null meaning unknown. The staged update must be applied before the
 * bundled copy is compared, and the child runs with the data directory as its working directory.
 */
@file:JvmName("BootstrapKt")

package com.zalderen.bootstrap

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.jar.JarFile
import java.util.jar.JarInputStream
import java.util.jar.Manifest
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // The title is read from the manifest found as a classpath resource; it also names the data
    // directory and the macOS dock entry.
    val appName = readAppName() ?: "ZaldeRen"
    val os = OperatingSystem.current()
    val dataDir = os.appDataDir(appName)
    val launchersDir = dataDir.resolve("launchers")
    // Also creates the data directory itself and succeeds when both already exist; it must run
    // before any jar is moved or copied into the folder.
    Files.createDirectories(launchersDir)

    val launcherJar = launchersDir.resolve("launcher.jar")
    val stagedJar = launchersDir.resolve("launcher.jar.new")

    // Runs before the embedded check, so that check compares against whichever jar was just
    // committed.
    applyStagedUpdate(launcherJar, stagedJar)

    // Extract the bundled launcher when the one on disk is missing (or has no readable build
    // time), or when the bundled version is NEWER than the one on disk.
    val embeddedBuildTime = buildTimeOfEmbedded()
    val deployedBuildTime = if (launcherJar.exists()) buildTimeOfJar(launcherJar) else null
    // An unreadable deployed build time forces extraction, but an unreadable embedded one never
    // replaces a readable deployed jar. Equal times keep the deployed jar.
    val extractEmbedded = deployedBuildTime == null ||
        (embeddedBuildTime != null && embeddedBuildTime > deployedBuildTime)
    if (extractEmbedded) {
        // A missing bundled resource throws here, and nothing in main catches it, so no child is
        // started.
        extractEmbeddedLauncher(launcherJar)
    }

    // Remove a leftover partial download (`launcher.jar.new.part`), ignoring any failure.
    runCatching { Files.deleteIfExists(launchersDir.resolve("launcher.jar.new.part")) }

    // Throws when java.home is unset, which also ends the bootstrap before any child starts.
    val javaBin = resolveJavaBinary()
    val jvmCommand = mutableListOf<String>().apply {
        add(javaBin.toString())

        // Omitted when no libVLC folder is found; the launcher reads this property to add the
        // folder to its native search path.
        bundledLibVlcDir()?.let {
            add("-Dga.libvlcDir=$it")
        }

        // The dock name and icon flags are macOS JVM options, so they are only added there.
        if (os == OperatingSystem.MACOS) {
            add("-Xdock:name=$appName")
            bundledMacIcon()?.let { add("-Xdock:icon=$it") }

            add("-Dapple.awt.application.name=$appName")
        }

        // Everything after the jar path reaches the launcher's main as arguments, so JVM options
        // have to be added before -jar.
        add("-jar")
        add(launcherJar.toString())
        addAll(args)
    }

    // The child's working directory is the data dir, so relative paths in the launcher resolve
    // there.
    val process = ProcessBuilder(jvmCommand)
        .directory(dataDir.toFile())
        .inheritIO()
        .start()

    // The child's exit code becomes this process's exit code.
    val exitCode = process.waitFor()
    exitProcess(exitCode)
}

/**
 * Null when the manifest resource or the attribute is absent, or when reading fails.
 */
private fun readAppName(): String? = try {
    Bootstrap::class.java.getResource("/META-INF/MANIFEST.MF")?.openStream()?.use {
        Manifest(it).mainAttributes.getValue("Implementation-Title")
    }
} catch (_: IOException) {
    null
}

private fun extractEmbeddedLauncher(target: Path) {
    val resource: InputStream = Bootstrap::class.java.getResourceAsStream("/launcher.jar")
        ?: error("Embedded /launcher.jar resource missing — this build is broken.")
    resource.use { input ->
        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * If a staged `launcher.jar.new` exists, decide whether to commit it.
 *
 * The staged jar replaces `launcher.jar` ONLY if its build time is strictly newer than the
 * deployed jar's (or no deployed build time is known). Otherwise the staged jar is discarded.
 * On any error the staged jar is deleted as well.
 */
private fun applyStagedUpdate(launcherJar: Path, stagedJar: Path) {
    // Nothing staged, so the deployed jar is left as it is.
    if (!stagedJar.exists()) return

    try {
        val stagedAt = buildTimeOfJar(stagedJar)
        val deployedAt = if (launcherJar.exists()) buildTimeOfJar(launcherJar) else null
        // A staged jar without a readable build time is always discarded, and equal build times
        // count as stale.
        val isNewer = stagedAt != null && (deployedAt == null || stagedAt > deployedAt)
        if (isNewer) {
            // Both jars sit in the launchers folder, so this is a move within one directory that
            // overwrites the deployed jar.
            Files.move(stagedJar, launcherJar, StandardCopyOption.REPLACE_EXISTING)
            println("[bootstrap] applied staged launcher update (build-time $stagedAt)")
        } else {
            Files.deleteIfExists(stagedJar)
            println("[bootstrap] discarded stale staged launcher update")
        }
    } catch (ex: Exception) {
        System.err.println("[bootstrap] failed to apply staged update: ${ex.message}")
        // Drop the staged jar, ignoring any failure.
        runCatching { Files.deleteIfExists(stagedJar) }
    }
}

/**
 * Any failure yields null, which callers treat as an unknown build time. This covers a missing
 * file, a bad archive, and an absent or non-numeric attribute.
 */
private fun buildTimeOfJar(path: Path): Long? = try {
    // The archive is closed by use even when reading the manifest throws.
    JarFile(path.toFile()).use { jar ->
        jar.manifest?.mainAttributes?.getValue("Implementation-Build-Time")?.toLongOrNull()
    }
} catch (_: Exception) {
    null
}

private fun buildTimeOfEmbedded(): Long? = try {
    // A classpath resource has no file path, so the bundled jar is read as a stream; the result is
    // null when the resource is missing.
    Bootstrap::class.java.getResourceAsStream("/launcher.jar")?.use { input ->
        JarInputStream(input).use { jarInput ->
            jarInput.manifest?.mainAttributes?.getValue("Implementation-Build-Time")?.toLongOrNull()
        }
    }
} catch (_: Exception) {
    null
}

private fun bundledLibVlcDir(): Path? = try {
    // Checks java.home and up to four ancestors. For /opt/app/runtime that is
    // /opt/app/runtime/libvlc, /opt/app/libvlc, /opt/libvlc and /libvlc.
    generateSequence(System.getProperty("java.home")?.let(Paths::get)) { it.parent }
        .take(5)
        .map { it.resolve("libvlc") }
        .firstOrNull { it.isDirectory() }
} catch (_: Exception) {
    null
}

/**
 * Uses the same five-level walk as the libVLC lookup and returns the first .icns file in the
 * nearest Resources folder that has one. The listing is collected with toList inside use, so the
 * directory stream is closed before the lazy sequence goes on.
 */
private fun bundledMacIcon(): Path? = try {
    generateSequence(System.getProperty("java.home")?.let(Paths::get)) { it.parent }
        .take(5)
        .map { it.resolve("Resources") }
        .filter { it.isDirectory() }
        .flatMap { dir ->
            Files.list(dir).use { stream ->
                stream.filter { it.fileName.toString().endsWith(".icns") }.toList().asSequence()
            }
        }
        .firstOrNull()
} catch (_: Exception) {
    null
}

private fun resolveJavaBinary(): Path {
    val javaHome = System.getProperty("java.home")?.let(Paths::get)
    if (javaHome != null) {
        // Reads os.name directly instead of using the OperatingSystem value from main.
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        // On Windows, javaw.exe runs the child without opening a console window.
        val bin = if (isWindows) "javaw.exe" else "java"
        return javaHome.resolve("bin").resolve(bin)
    }
    error("java.home not set — running outside a JVM?")
}
