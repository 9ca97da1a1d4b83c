package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import fr.flowarg.flowupdater.download.json.ExternalFile
import fr.flowarg.flowupdater.download.json.Mod
import java.nio.file.Files

/**
 * Converts launcher config (from [ConfigManager]) into FlowUpdater [Mod] and [ExternalFile]
 * entries. No network calls — URLs and SHA1 come from the loaded config.
 */
class GameAssetFetcher {

    fun requiredMods(): List<Mod> {
        val config = ConfigManager.externalConfig
        val disabled = ConfigManager.internalConfig.disabledMods
        return config.mods
            .filter { it.name !in disabled }
            .map { it.toFlowMod() }
    }

    fun optionalEnabledMods(): List<Mod> {
        val config = ConfigManager.externalConfig
        val disabled = ConfigManager.internalConfig.disabledMods
        return config.optionalMods
            .filter { it.name !in disabled }
            .map { it.toFlowMod() }
    }

    /**
     * Required mods come first. A mod listed in both lists appears twice.
     */
    fun allEnabledMods(): List<Mod> = requiredMods() + optionalEnabledMods()

    /**
     * Only entries whose URL contains "/releases/download/" are kept; any other extra file is
     * dropped without notice. Expected size is always passed as 0.
     */
    fun extraFiles(): List<ExternalFile> {
        val config = ConfigManager.externalConfig
        return config.extraFiles
            .filter { "/releases/download/" in it.url }
            .map { ExternalFile(it.path, it.url, it.sha1, 0L) }
    }

    private fun com.zalderen.launcher.data.config.Mod.toFlowMod(): Mod {
        // The size comes from the installed file rather than from config, so a mod not yet
        // installed gets size 0.
        return Mod(fileName, url, sha1, localModSize(fileName))
    }

    // Size of the already installed mod file, or 0 when it is missing or unreadable.
    private fun localModSize(fileName: String): Long {
        return runCatching {
            val p = Paths.gameDir.resolve("mods").resolve(fileName)
            if (Files.isRegularFile(p)) Files.size(p) else 0L
        }.getOrDefault(0L)
    }
}
