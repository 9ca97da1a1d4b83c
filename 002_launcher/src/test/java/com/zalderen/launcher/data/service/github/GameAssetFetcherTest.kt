/*
 * Checks two lists GameAssetFetcher builds from the sample manifest after freshData and
 * loadManifest: the enabled mods, and the extra files, where only those from release downloads
 * remain.
 */
package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.freshData
import com.zalderen.launcher.loadManifest
import kotlin.test.Test
import kotlin.test.assertEquals

class GameAssetFetcherTest {
    @Test
    fun `disabled mods are left out`() {
        freshData()
        loadManifest()
        // Disabled entries match both a bare name and a full jar file name, which leaves only
        // examplemod.
        ConfigManager.updateInternal { it.copy(disabledMods = setOf("minimap", "helper-lib.jar")) }
        assertEquals(listOf("examplemod-1.0.jar"), GameAssetFetcher().allEnabledMods().map { it.name })
    }

    @Test
    fun `only extra files from release downloads are kept`() {
        freshData()
        loadManifest()
        assertEquals(listOf("guides/server-guide.txt"), GameAssetFetcher().extraFiles().map { it.path })
    }
}
