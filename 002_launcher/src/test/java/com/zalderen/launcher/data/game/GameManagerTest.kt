/*
 * Drives GameManager end to end against the stub server. setUp starts the stubs, resets data,
 * signs in and loads the sample manifest. Tests then call updateGame and launchGame and inspect
 * the game dir and the log the started game writes. The outcome fields ranFullSync, outdated,
 * repoDownloaded and repoRemoved show how much a sync did, and status strings sent to onStatus
 * collect in statuses.
 */
package com.zalderen.launcher.data.game

import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.freshData
import com.zalderen.launcher.loadManifest
import com.zalderen.launcher.sampleManifest
import com.zalderen.launcher.signIn
import com.zalderen.launcher.stubsUp
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class GameManagerTest {
    private val statuses = mutableListOf<String>()
    private val manager = GameManager(onStatus = { statuses += it })
    private val game = Paths.gameDir

    private fun update(deep: Boolean = false) = runBlocking { manager.updateGame(deep) }

    /** Starts the game stand-in and returns what it logged about its start. */
    private fun launch(): String {
        // The log is read only after the process exits with code 0, so it is complete.
        val process = runBlocking { manager.launchGame() }
        assertEquals(0, process.waitFor())
        return Files.readString(game.resolve("logs/latest.log"))
    }

    @BeforeTest
    fun setUp() {
        stubsUp()
        freshData()
        assertTrue(signIn("Alex"))
        loadManifest()
    }

    @Test
    fun `play installs everything and starts the game for the player on our server`() {
        // This file is unknown to the manifest and is placed before the first sync, to show that a
        // full sync leaves unmanaged files in place.
        Files.createDirectories(game.resolve("somewhere"))
        Files.writeString(game.resolve("somewhere/mine.txt"), "the player's own file")
        assertTrue(update().ranFullSync)
        // options.txt must hold exactly these lines, so an extra or reordered line fails the
        // check.
        assertEquals("version:3465\nrenderDistance:10\nresourcePacks:[\"file/server-pack\"]\n", Files.readString(game.resolve("options.txt")))
        assertTrue(game.resolve("config/examplemod.toml").exists() && game.resolve("guides/server-guide.txt").exists())
        assertFalse(game.resolve("guides/notes.txt").exists())
        // repo-sync.json records what the repo sync wrote; the removed-upstream test edits it to
        // fake an earlier sync.
        assertTrue(Paths.appDataDir.resolve("repo-sync.json").exists() && game.resolve("somewhere/mine.txt").exists())
        val log = launch()
        assertContains(log, "player: Alex (")
        assertContains(log, "access token: given")
        assertContains(log, "quick play: play.zalderen.example:25570")
        assertContains(log, "server: play.zalderen.example port 25570")
        assertContains(log, "loader: Fabric")
        assertContains(log, "mods: examplemod-1.0.jar, helper-lib.jar, minimap-2.3.jar")

        // With nothing changed, the second update skips the full sync and ends on the up-to-date
        // status.
        assertFalse(update().ranFullSync)
        assertEquals("Files up to date", statuses.last())
    }

    @Test
    fun `verify repairs a corrupted mod and a managed file edited by hand`() {
        update()
        Files.writeString(game.resolve("mods/examplemod-1.0.jar"), "broken")
        Files.writeString(game.resolve("config/examplemod.toml"), "edited")
        // The deep scan finds the corrupted jar (outdated 1), and the repo sync fetches the edited
        // config again (repoDownloaded 1). Both end up with the server's content.
        val outcome = update(deep = true)
        assertEquals(1, outcome.outdated)
        assertEquals(1, outcome.repoDownloaded)
        assertEquals("Stand-in mod: examplemod 1.0\n", Files.readString(game.resolve("mods/examplemod-1.0.jar")))
        assertContains(Files.readString(game.resolve("config/examplemod.toml")), "showHud = true")
    }

    @Test
    fun `the fast path breaks on an orphan, an outdated mod, a missing base or a changed manifest`() {
        update()
        // Each breaker must force one full sync. That sync must leave things consistent, so the
        // update right after it takes the fast path again.
        val breakers = listOf(
            { Files.writeString(game.resolve("mods/by-hand.jar"), "x") },
            { Files.delete(game.resolve("mods/helper-lib.jar")) },
            { Files.delete(game.resolve("client.jar")) },
            { loadManifest(sampleManifest.replace("\"1.20.1\"", "\"1.21.1\"")) },
        )
        for (breaker in breakers) {
            breaker()
            assertTrue(update().ranFullSync)
            assertFalse(update().ranFullSync)
        }
        // The full syncs removed the hand-added jar and fetched the base file for the new game
        // version.
        assertFalse(game.resolve("mods/by-hand.jar").exists())
        assertTrue(game.resolve("1.21.1.json").exists())
    }

    @Test
    fun `a repo file removed upstream is deleted, one never synced is kept`() {
        update()
        val state = Paths.appDataDir.resolve("repo-sync.json")
        Files.writeString(state, Files.readString(state).replace("{", "{\n  \"config/retired.toml\": \"0000\","))
        Files.writeString(game.resolve("config/retired.toml"), "old")
        Files.writeString(game.resolve("config/local.toml"), "mine")
        assertEquals(1, update().repoRemoved)
        assertFalse(game.resolve("config/retired.toml").exists())
        assertTrue(game.resolve("config/local.toml").exists())
    }

    @Test
    fun `a disabled mod is not in mods when the game starts`() {
        update()
        val minimap = Files.readAllBytes(game.resolve("mods/minimap-2.3.jar"))
        // minimap is given without its version suffix, and the next update moves the jar out of
        // mods.
        ConfigManager.updateInternal { it.copy(disabledMods = setOf("minimap")) }
        update()
        assertFalse(game.resolve("mods/minimap-2.3.jar").exists())
        // Putting the jar back by hand does not trigger a full sync. The disabled copy stays, and
        // the launch log still leaves minimap out.
        Files.write(game.resolve("mods/minimap-2.3.jar"), minimap)
        assertFalse(update().ranFullSync)
        assertTrue(Paths.disabledModsDir.resolve("minimap-2.3.jar").exists())
        assertContains(launch(), "mods: examplemod-1.0.jar, helper-lib.jar\n")
    }

    @Test
    fun `memory comes from maxMemoryMb, never below 4096 MB`() {
        update()
        ConfigManager.updateInternal { it.copy(maxMemoryMb = 2048) }
        // 2048 is raised to the 4096 floor. -Xms is a quarter of -Xmx: 4096 / 4 = 1024 and 6144 /
        // 4 = 1536.
        assertContains(launch(), "memory: -Xmx4096M -Xms1024M")
        ConfigManager.updateInternal { it.copy(maxMemoryMb = 6144) }
        assertContains(launch(), "memory: -Xmx6144M -Xms1536M")
    }

    @Test
    fun `the manifest's loader starts the game`() {
        // Each key replaces the sample's version object, which names Fabric. The mods and
        // optionalMods arrays are cut out as well, so the sync installs no mods for these loaders.
        val loaders = mapOf(
            "\"minecraft\": \"1.20.1\" }" to "loader: vanilla",
            "\"minecraft\": \"1.20.1\", \"forge\": \"47.2.0\" }" to "loader: Forge",
            "\"minecraft\": \"1.20.1\", \"neoforge\": \"20.4.237\" }" to "loader: NeoForge",
            "\"minecraft\": \"1.20.1\", \"quilt\": \"0.26.4\" }" to "loader: Quilt",
        )
        for ((version, expected) in loaders) {
            loadManifest(sampleManifest.replace("\"minecraft\": \"1.20.1\", \"fabric\": \"0.16.9\" }", version)
                .replace(Regex("(?s)\"mods\": \\[.*?\\],\\s*\"optionalMods\": \\[.*?\\],"), ""))
            update()
            assertContains(launch(), expected)
        }
    }

    @Test
    fun `a mod the server does not match fails the update`() {
        // A hash of forty ones cannot match the jar the stubs serve. The update throws an
        // IOException that mentions the SHA-1 mismatch, and launcher.log names the jar.
        loadManifest(sampleManifest.replace("e5b3c89763b2516ec71be2f7dabf017355bfda96", "1".repeat(40)))
        val failure = assertFailsWith<java.io.IOException> { update() }
        assertContains(failure.message!!, "SHA-1 mismatch")
        assertContains(Files.readString(Paths.logsDir.resolve("launcher.log")), "examplemod-1.0.jar")
    }
}
