/*
 * Exercises FileVerifier against a game dir that install fills from the example release, so every
 * file starts out matching the loaded sample manifest. scan returns a plan with outdated and
 * orphan relative paths and a count of checked files. A plain scan misses a change that keeps the
 * file's size and modification time, while a deep scan rehashes. currentFingerprint summarises the
 * manifest's expected content, and the tests check which manifest edits change it.
 */
package com.zalderen.launcher.data.game

import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.exampleRepo
import com.zalderen.launcher.freshData
import com.zalderen.launcher.loadManifest
import com.zalderen.launcher.sampleManifest
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class FileVerifierTest {
    private val verifier = FileVerifier(Paths.gameDir)
    private fun mod(name: String) = Paths.gameDir.resolve("mods/$name")
    /**
     * The progress callback is ignored; only the returned plan matters here.
     */
    private fun scan(deep: Boolean = false) = verifier.scan(deep) { _, _ -> }

    /** The sample manifest's mods and release extra file, installed as the server has them. */
    @BeforeTest
    fun install() {
        freshData()
        loadManifest()
        Files.createDirectories(Paths.gameDir.resolve("mods"))
        Files.createDirectories(Paths.gameDir.resolve("guides"))
        val releases = exampleRepo.resolve("releases/mods-v1")
        listOf("examplemod-1.0.jar", "helper-lib.jar", "minimap-2.3.jar").forEach {
            Files.copy(releases.resolve(it), mod(it), StandardCopyOption.REPLACE_EXISTING)
        }
        Files.copy(releases.resolve("server-guide.txt"), Paths.gameDir.resolve("guides/server-guide.txt"))
    }

    @Test
    fun `missing and changed mods are outdated, others pass`() {
        assertEquals(emptyList(), scan().outdated)
        Files.delete(mod("helper-lib.jar"))
        Files.writeString(mod("examplemod-1.0.jar"), "a different build")
        val plan = scan()
        assertEquals(listOf("mods/examplemod-1.0.jar", "mods/helper-lib.jar"), plan.outdated.sorted())
        // The count is four: the three mods plus guides/server-guide.txt, the release extra file
        // copied in install.
        assertEquals(4, plan.totalChecked)
    }

    @Test
    fun `the fast path trusts the cache, a deep scan rehashes and finds corruption`() {
        // This first scan records the intact files, so the next plain scan can take the fast path.
        scan()
        val file = mod("minimap-2.3.jar")
        val time = Files.getLastModifiedTime(file)
        // Changing one byte keeps the size, and restoring the old modification time afterwards
        // leaves the file looking unchanged. Only the deep scan sees the damage.
        val bytes = Files.readAllBytes(file).also { it[0] = (it[0] + 1).toByte() }
        Files.write(file, bytes)
        Files.setLastModifiedTime(file, time)
        assertEquals(emptyList(), scan().outdated)
        assertEquals(listOf("mods/minimap-2.3.jar"), scan(deep = true).outdated)
    }

    @Test
    fun `jars that the manifest does not name are orphans`() {
        Files.writeString(mod("added-by-hand.jar"), "x")
        assertEquals(listOf("mods/added-by-hand.jar"), scan().orphanMods)
    }

    @Test
    fun `the fingerprint ignores order and hash case but not a changed hash or loader version`() {
        val before = verifier.currentFingerprint()
        // Takes the text of the mods array and splits it on "}," into the first entry, with its
        // brace restored, and the second piece. These are written back in reverse order together
        // with an uppercased hash.
        val mods = Regex("(?s)\"mods\": \\[(.*?)\\],\\s*\"optionalMods\"").find(sampleManifest)!!.groupValues[1]
        val (first, second) = mods.split("},").let { it[0] + "}" to it[1] }
        loadManifest(sampleManifest.replace(mods, "$second,$first").replace("e5b3c89763b2516ec71be2f7dabf017355bfda96", "E5708D636C6C412CC8267A726F970F1EA38354F7"))
        assertEquals(before, verifier.currentFingerprint())
        // An all-zero hash of the same length changes the fingerprint. The installed jar no longer
        // matches it, so scan reports it outdated.
        loadManifest(sampleManifest.replace("e5b3c89763b2516ec71be2f7dabf017355bfda96", "0".repeat(40)))
        assertNotEquals(before, verifier.currentFingerprint())
        assertTrue(scan().outdated.contains("mods/examplemod-1.0.jar"))
        // Replaces the Fabric loader entry with Quilt at the given version and returns the
        // fingerprint, so two versions can be compared.
        val quilt = { v: String ->
            loadManifest(sampleManifest.replace("\"fabric\": \"0.16.9\"", "\"quilt\": \"$v\""))
            verifier.currentFingerprint()
        }
        assertNotEquals(quilt("0.26.4"), quilt("0.27.0"))
    }
}
