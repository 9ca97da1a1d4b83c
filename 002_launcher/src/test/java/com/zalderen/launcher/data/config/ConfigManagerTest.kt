/*
 * Checks how ConfigManager.loadInternalConfig treats config.json. A missing file is written with
 * defaults. A file that does not parse gives defaults in memory but stays untouched on disk.
 * Unknown keys are skipped while known ones still load. Each test starts from freshData so earlier
 * config state does not leak in.
 */
package com.zalderen.launcher.data.config

import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.freshData
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConfigManagerTest {
    @Test
    fun `first run writes the defaults`() {
        freshData()
        // freshData has already written a config, so it is deleted to reach the first-run path.
        Files.delete(Paths.configPath)
        ConfigManager.loadInternalConfig()
        assertTrue(Files.readString(Paths.configPath).contains("\"videoVolume\": 70"))
        assertEquals(InternalConfig(), ConfigManager.internalConfig)
    }

    @Test
    fun `a corrupt file falls back to defaults and stays on disk`() {
        freshData()
        ConfigManager.updateInternal { it.copy(maxMemoryMb = 6144) }
        Files.writeString(Paths.configPath, "{ not json")
        ConfigManager.loadInternalConfig()
        assertEquals(InternalConfig(), ConfigManager.internalConfig)
        assertEquals("{ not json", Files.readString(Paths.configPath))
    }

    @Test
    fun `unknown keys are ignored`() {
        freshData()
        Files.writeString(Paths.configPath, """{"videoVolume": 20, "fromANewerLauncher": [1, 2]}""")
        ConfigManager.loadInternalConfig()
        assertEquals(20, ConfigManager.internalConfig.videoVolume)
    }
}
