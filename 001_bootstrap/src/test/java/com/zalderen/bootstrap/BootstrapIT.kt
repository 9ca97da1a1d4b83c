/*
 * Runs the packaged bootstrap jar in a child JVM with XDG_DATA_HOME pointed at a fresh temporary
 * directory, so every test instance has its own data directory. The tests build deployed and
 * staged launcher jars around ExitWith with chosen build times. They then check which jar ends up
 * deployed, what the child prints and which exit code comes back. Build times are set relative to
 * the embedded launcher's own time, so the comparisons hold whatever that time is.
 */
package com.zalderen.bootstrap

import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarInputStream
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Runs the packaged bootstrap as a player would, on a data dir of its own. */
class BootstrapIT {
    /**
     * The bootstrap jar must already exist at this path, relative to the working directory, before
     * the tests run.
     */
    private val bootstrapJar = Path.of("target/bootstrap.jar").toAbsolutePath()
    private val xdg = createTempDirectory("bootstrap-it")
    /**
     * The tests expect the bootstrap to place its data directory at XDG_DATA_HOME/ZaldeRen.
     */
    private val dataDir = xdg.resolve("ZaldeRen")
    private val launchers = dataDir.resolve("launchers").also { Files.createDirectories(it) }
    private val deployed = launchers.resolve("launcher.jar")
    private val staged = launchers.resolve("launcher.jar.new")

    /**
     * These are the exact bytes of the launcher.jar entry bundled in the bootstrap, used to
     * compare against what gets deployed.
     */
    private val embedded: ByteArray = JarFile(bootstrapJar.toFile()).use { jar ->
        jar.getInputStream(jar.getJarEntry("launcher.jar")).readBytes()
    }
    /**
     * This anchors the other times: the jars made below are 1000 or 2000 above it, or at 1, which
     * is below it.
     */
    private val embeddedBuildTime: Long = JarInputStream(embedded.inputStream()).use {
        it.manifest.mainAttributes.getValue("Implementation-Build-Time").toLong()
    }

    private class Run(val exitCode: Int, val output: String)

    private fun start(vararg args: String): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val builder = ProcessBuilder(java, "-jar", bootstrapJar.toString(), *args).redirectErrorStream(true)
        /**
         * Removing DISPLAY keeps the real launcher from opening a window, so it stops after
         * writing its config.
         */
        builder.environment().apply { put("XDG_DATA_HOME", xdg.toString()); remove("DISPLAY") }
        val process = builder.start()
        /**
         * Output is read to the end before waitFor, so a full pipe cannot block the child.
         */
        val output = process.inputStream.readBytes().decodeToString()
        return Run(process.waitFor(), output)
    }

    /** A stand-in launcher jar (see ExitWith) with the given build time. */
    private fun launcherJar(target: Path, buildTime: Long) {
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            // ExitWith becomes the main class, so the bootstrap's child prints this jar's build
            // time and exits with the given code.
            mainAttributes[Attributes.Name.MAIN_CLASS] = ExitWith::class.java.name
            mainAttributes.putValue("Implementation-Build-Time", buildTime.toString())
        }
        val entry = ExitWith::class.java.name.replace('.', '/') + ".class"
        JarOutputStream(Files.newOutputStream(target), manifest).use { jar ->
            jar.putNextEntry(JarEntry(entry))
            // The class file is copied from the test classpath, so the jar runs on its own without
            // the test classes.
            jar.write(ExitWith::class.java.classLoader.getResourceAsStream(entry)!!.readBytes())
        }
    }

    @Test
    fun `a first start deploys the embedded launcher and runs it, an older deployed one is replaced`() {
        // This leftover partial download must be gone after the run.
        Files.writeString(launchers.resolve("launcher.jar.new.part"), "leftover")
        val first = start()
        assertContentEquals(embedded, Files.readAllBytes(deployed))
        assertFalse(launchers.resolve("launcher.jar.new.part").exists())
        // Without a display the real launcher stops after writing its config; its exit code comes back.
        assertTrue(dataDir.resolve("config.json").exists())
        assertEquals(1, first.exitCode, first.output)

        // A deployed build time of 1 is below the embedded one, so the next start has to extract
        // the embedded launcher again.
        launcherJar(deployed, buildTime = 1L)
        start()
        assertContentEquals(embedded, Files.readAllBytes(deployed))
    }

    @Test
    fun `a newer deployed launcher is kept, an older staged one discarded, and the exit code handed back`() {
        // Deployed is newest, so the staged jar is discarded, nothing is extracted, and ExitWith
        // exits with the argument 42.
        launcherJar(deployed, embeddedBuildTime + 2000)
        launcherJar(staged, embeddedBuildTime + 1000)
        val run = start("42")
        assertEquals(42, run.exitCode)
        assertContains(run.output, "discarded stale staged launcher update")
        assertContains(run.output, "launcher built ${embeddedBuildTime + 2000} ran in $dataDir")
        assertFalse(staged.exists())
    }

    @Test
    fun `a newer staged launcher is applied and run`() {
        // Staged is newer than deployed, so it is committed, and the printed build time shows it
        // was the jar that ran.
        launcherJar(deployed, embeddedBuildTime + 1000)
        launcherJar(staged, embeddedBuildTime + 2000)
        val run = start("7")
        assertEquals(7, run.exitCode)
        assertContains(run.output, "applied staged launcher update")
        assertContains(run.output, "launcher built ${embeddedBuildTime + 2000}")
        assertFalse(staged.exists())
    }
}
