/*
 * Tests the Home screen's data. loadNews fetches pages and announcements from the content repo
 * served by the stubs. homeLinks turns a link map into labelled links with Branding defaults. Some
 * UI settings round-trip through config.json. A dismissed announcement's hash is saved in the
 * internal config, and loadNews filters on it after the config is read back.
 */
package com.zalderen.launcher.ui.screen

import com.zalderen.launcher.core.Branding
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.freshData
import com.zalderen.launcher.stubsUp
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class HomeTest {
    @Test
    fun `news comes from the content repo and a dismissed announcement stays hidden after a restart`() {
        stubsUp()
        freshData()
        val news = runBlocking { loadNews() }
        assertTrue(news.pages.getValue(Branding.PATCH_NOTES_FILE)!!.startsWith("# Patch notes"))
        // Every page loaded; none came back null.
        assertTrue(news.pages.values.all { it != null })
        assertEquals(listOf("Server maintenance on Saturday", "Welcome to Season 3", "Tip: verify your files"),
            news.announcements.map { it.title })
        assertTrue(news.announcements.first().important)

        val dismissed = news.announcements.first()
        ConfigManager.updateInternal { it.copy(dismissedAnnouncementHashes = it.dismissedAnnouncementHashes + dismissed.hash) }
        // Reloading the config stands for a restart, so the filtering has to come from the saved
        // hash.
        ConfigManager.loadInternalConfig()
        assertEquals(news.announcements - dismissed, runBlocking { loadNews() }.announcements)
    }

    @Test
    fun `links fall back to Branding and the website shows only when given`() {
        // A given website sits between Discord and Patreon. With an empty map, Discord and Patreon
        // use the Branding defaults and Website is left out.
        assertEquals(
            listOf("Discord" to "https://discord.gg/x", "Website" to "https://w.example", "Patreon" to "https://patreon.com/x"),
            homeLinks(mapOf("discord" to "https://discord.gg/x", "website" to "https://w.example", "patreon" to "https://patreon.com/x")),
        )
        assertEquals(
            listOf("Discord" to Branding.DEFAULT_DISCORD_INVITE, "Patreon" to Branding.DEFAULT_PATREON_URL),
            homeLinks(emptyMap()),
        )
    }

    @Test
    fun `the notes panel state and the video sound are kept in config json`() {
        freshData()
        ConfigManager.updateInternal { it.copy(notesPanelExpanded = false, videoVolume = 35, videoMuted = true) }
        val saved = Files.readString(Paths.configPath)
        // The values are checked in the written JSON and again after loading it back.
        assertTrue("\"notesPanelExpanded\": false" in saved && "\"videoVolume\": 35" in saved)
        ConfigManager.loadInternalConfig()
        assertFalse(ConfigManager.internalConfig.notesPanelExpanded)
        assertTrue(ConfigManager.internalConfig.videoMuted)
        assertEquals(35, ConfigManager.internalConfig.videoVolume)
    }
}
