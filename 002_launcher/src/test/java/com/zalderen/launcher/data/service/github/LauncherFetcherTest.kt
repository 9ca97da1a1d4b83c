/*
 * Tests LauncherFetcher.updateIfNeeded against the stub server, publishing a launcher.jar under
 * the launcher-latest release and deleting it after each test. The call returns true only when it
 * stages a new jar as launcher.jar.new. It stores the published file's modification time in
 * launcherLastModified, so the same asset is not staged twice.
 */
package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.exampleRepo
import com.zalderen.launcher.freshData
import com.zalderen.launcher.loadManifest
import com.zalderen.launcher.stubsUp
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.Instant
import kotlin.io.path.exists
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LauncherFetcherTest {
    private val release = exampleRepo.resolve("releases/launcher-latest")
    private val staged = Paths.launchersDir.resolve("launcher.jar.new")
    private fun update() = runBlocking { LauncherFetcher(GitHubService("example-org/example-repo")).updateIfNeeded() }

    @AfterTest
    fun unpublish() {
        release.toFile().deleteRecursively()
    }

    @Test
    fun `a newer release asset is staged once and its time recorded`() {
        stubsUp()
        freshData()
        loadManifest()
        Files.writeString(Paths.launcherJar, "deployed")
        // The deployed jar is dated a minute before the asset written next, so the asset is the
        // newer file.
        Files.setLastModifiedTime(Paths.launcherJar, FileTime.from(Instant.now().minusSeconds(60)))
        Files.createDirectories(release)
        val published = release.resolve("launcher.jar")
        Files.writeString(published, "the next launcher")

        assertTrue(update())
        assertEquals("the next launcher", Files.readString(staged))
        assertEquals(Files.getLastModifiedTime(published).toMillis(), ConfigManager.internalConfig.launcherLastModified)

        // The recorded time now equals the asset's, so the second call stages nothing, even though
        // the staged file was removed.
        Files.delete(staged)
        assertFalse(update())
        assertFalse(staged.exists())

        // With the asset gone, even a reset timestamp stages nothing.
        Files.delete(published)
        ConfigManager.updateInternal { it.copy(launcherLastModified = 0L) }
        assertFalse(update())
        assertFalse(staged.exists())
    }
}
