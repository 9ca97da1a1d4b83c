package com.zalderen.launcher.data.game

import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.config.ModLoader
import com.zalderen.launcher.data.service.AuthService
import com.zalderen.launcher.data.service.github.GameAssetFetcher
import com.zalderen.launcher.data.service.github.GitHubService
import com.zalderen.launcher.data.service.github.RepoContentSync
import fr.flowarg.flowupdater.FlowUpdater
import fr.flowarg.flowupdater.download.DownloadList
import fr.flowarg.flowupdater.download.IProgressCallback
import fr.flowarg.flowupdater.download.Step
import fr.flowarg.flowupdater.utils.ModFileDeleter
import fr.flowarg.flowupdater.utils.UpdaterOptions
import fr.flowarg.flowupdater.versions.VanillaVersion
import fr.flowarg.flowupdater.versions.fabric.FabricVersionBuilder
import fr.flowarg.flowupdater.versions.forge.ForgeVersionBuilder
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersionBuilder
import fr.flowarg.flowupdater.versions.quilt.QuiltVersionBuilder
import fr.flowarg.openlauncherlib.NoFramework
import fr.theshark34.openlauncherlib.minecraft.GameFolder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orchestrates the full update cycle:
 *
 * 0. GitHub repo content sync — mirror the repository content into the game directory.
 *    This runs BEFORE Flow Updater so that any files it needs are already present.
 * 1. Verify — scan the game directory and compute a fingerprint (cheap fast-path).
 * 2. FlowUpdater — if anything is out of date, download missing/outdated mods,
 *    libraries, mod loader files and extra files.
 *
 * Reports status and progress through the given callbacks. A deep verify refreshes the
 * manifest first and scans with `deep = true`.
 */
class GameManager(
    private val onStatus: (String) -> Unit = {},
    private val onProgress: (Float) -> Unit = {},
    private val onUpdating: (Boolean) -> Unit = {},
) {
    private val assetFetcher = GameAssetFetcher()

    private val verifier = FileVerifier(Paths.gameDir)

    private val progress = object : IProgressCallback {
        override fun step(step: Step) {
            // READ, INTEGRATION and MOD_PACK share one label. Unlisted steps fall back to
            // "Updating".
            val txt = when (step) {
                Step.READ          -> "Preparing update"
                Step.INTEGRATION   -> "Preparing update"
                Step.MOD_PACK      -> "Preparing update"
                Step.DL_LIBS       -> "Updating libraries"
                Step.DL_ASSETS     -> "Updating assets"
                Step.EXTRACT_NATIVES -> "Preparing game files"
                Step.MOD_LOADER    -> "Updating mod loader"
                Step.MODS          -> "Updating mods"
                Step.EXTERNAL_FILES -> "Updating extra files"
                Step.POST_EXECUTIONS -> "Finishing up"
                Step.END           -> "Almost ready"
                else               -> "Updating"
            }
            onStatus(txt)
        }
        override fun update(downloadList: DownloadList.DownloadInfo) {
            val total = downloadList.totalToDownloadBytes
            // -1 signals an unknown total, the same indeterminate value used elsewhere. Example: 5
            // MB of 20 MB gives 0.25.
            val ratio = if (total > 0) downloadList.downloadedBytes.toFloat() / total else -1f
            onProgress(ratio)
        }
        override fun onFileDownloaded(path: Path) { /* noop */ }
    }

    // Forward Flow Updater's log output into our log so a failed sync is diagnosable.
    private val flowLogger = FlowLogger()

    /**
     * Run the update pipeline.
     *
     * @param deep When true, refresh the manifest first and run the verifier and the
     *             repo-content sync in deep mode. Use for user-initiated "Verify Now".
     */
    suspend fun updateGame(deep: Boolean = false): SyncOutcome = withContext(Dispatchers.IO) {
        onStatus(if (deep) "Verifying files…" else "Checking files…")
        onProgress(0f)

        // On a deep verify, refresh the manifest BEFORE scanning so the expected file set
        // and the fingerprint both reflect the latest server response. Without this, the
        // verifier compares local files against the OLD manifest and may persist a stale
        // fingerprint.
        if (deep) refreshManifest()

        // Step 0: mirror the GitHub repo content FIRST so the scan below sees files
        // actually present on disk.
        val repoResult = syncRepoContent(deep)

        // Step 1: fast-path fingerprint check (or forced full scan on deep verify)
        val plan = verifier.scan(deep) { done, total ->
            onProgress(if (total > 0) done.toFloat() / total else -1f)
        }
        val lastFingerprint = ConfigManager.internalConfig.lastSyncedFingerprint
        // Skipping FlowUpdater needs all four conditions. A matching fingerprint alone is not
        // enough if files are outdated, orphan mods exist or the base game is missing.
        val alreadySynced = plan.outdated.isEmpty()
            && plan.orphanMods.isEmpty()
            && plan.baseInstalled
            && plan.fingerprint == lastFingerprint
        ErrorHandler.log(
            "updateGame(deep=$deep): " +
                "repoDownloaded=${repoResult.downloaded} repoRemoved=${repoResult.removed} " +
                "checked=${plan.totalChecked} outdated=${plan.outdated.size} " +
                "orphanMods=${plan.orphanMods.size} " +
                "baseInstalled=${plan.baseInstalled} " +
                "fingerprintMatch=${plan.fingerprint == lastFingerprint}"
        )
        if (alreadySynced) {
            // The status reports "Update complete" when only the repo sync changed files, even
            // though FlowUpdater was skipped.
            onStatus(if (repoResult.downloaded > 0 || repoResult.removed > 0) "Update complete" else "Files up to date")
            onProgress(-1f)
            applyDisabledMods()
            return@withContext SyncOutcome(
                plan.totalChecked, 0, false,
                repoDownloaded = repoResult.downloaded,
                repoRemoved = repoResult.removed,
            )
        }

        // Step 2: something is out of date — run FlowUpdater.
        onUpdating(true)
        // The finally resets the updating flag even when FlowUpdater throws. The exception still
        // propagates, so the fingerprint is not saved and disabled mods are not moved on that
        // path.
        try {
            runFlowUpdaterSync()

            // Step 3: refresh the verifier after FlowUpdater changed the game directory and
            // persist the fingerprint so the next fast-path check can short-circuit.
            verifier.refreshAfterSync()
            // This stores the fingerprint from the scan taken before FlowUpdater ran. The next
            // fast-path check compares a fresh scan against this value.
            ConfigManager.updateInternal {
                it.copy(lastSyncedFingerprint = plan.fingerprint)
            }
        } finally {
            onUpdating(false)
        }

        // This runs on both the fast path and the full-sync path, so disabled mods the sync left
        // in mods/ are moved out before launch.
        applyDisabledMods()
        SyncOutcome(plan.totalChecked, plan.outdated.size, ranFullSync = true,
            repoDownloaded = repoResult.downloaded, repoRemoved = repoResult.removed)
    }

    /**
     * Re-fetch the manifest and reload the external config from it. Best-effort: if the
     * fetch fails we keep the last-known config in memory and the subsequent scan runs
     * against it.
     */
    private suspend fun refreshManifest() {
        try {
            val json = GitHubService("example-org/example-repo").fetchManifestJson()
            ConfigManager.loadExternalConfig(json)
        } catch (e: Throwable) {
            ErrorHandler.log("Manifest refresh on verify failed — using last-known config", e)
        }
    }

    /**
     * Run the GitHub repo content sync. Best-effort: any failure is logged and the
     * pipeline continues so a transient GitHub outage doesn't block launching the game.
     */
    private suspend fun syncRepoContent(deep: Boolean): RepoContentSync.Outcome {
        return try {
            val github = GitHubService("example-org/example-repo")
            RepoContentSync(github, onStatus, onProgress, onUpdating).sync(deep)
        } catch (e: Throwable) {
            ErrorHandler.log("Repo content sync failed — continuing", e)
            RepoContentSync.Outcome(0, 0, 0)
        }
    }

    private suspend fun runFlowUpdaterSync() = withContext(Dispatchers.IO) {
        onStatus("Updating game files…")
        onProgress(-1f) // indeterminate

        val ext = ConfigManager.externalConfig
        val version = ext.version
        val enabledMods = assetFetcher.allEnabledMods()
        ErrorHandler.log("updateGame: enabledMods.size=${enabledMods.size} " +
            "(required=${ext.mods.size}, optional=${ext.optionalMods.size}, extras=${ext.extraFiles.size})")
        ErrorHandler.log("updateGame: MC=${version.minecraft} loader=${version.modLoader} fabric=${version.fabric}")
        if (enabledMods.isNotEmpty()) {
            ErrorHandler.log("updateGame: first mod -> name=${enabledMods[0].name} url=${enabledMods[0].downloadURL}")
        }

        val vanilla = VanillaVersion.VanillaVersionBuilder()
            .withName(version.minecraft)
            .build()

        val updaterOptions = UpdaterOptions.UpdaterOptionsBuilder()
            .withVersionChecker(true)
            .build()

        val builder = FlowUpdater.FlowUpdaterBuilder()
            .withVanillaVersion(vanilla)
            .withProgressCallback(progress)
            .withUpdaterOptions(updaterOptions)
            .withLogger(flowLogger)
            .withExternalFiles(assetFetcher.extraFiles())

        // File deleter for the mods folder; the enabled mods are passed by name.
        val mfd = ModFileDeleter(true, *enabledMods.map { it.name }.toTypedArray())

        when (version.modLoader) {
            ModLoader.FABRIC -> {
                // `!!` throws if the config selects this loader without its version. The same
                // holds in the other loader branches. The failure surfaces from updateGame.
                val fabric = version.fabric!!
                val fabricVersion = FabricVersionBuilder()
                    .withFabricVersion(fabric)
                    .withMods(enabledMods)
                    .withFileDeleter(mfd)
                    .build()
                builder.withModLoaderVersion(fabricVersion)
            }
            ModLoader.FORGE -> {
                val forge = version.forge!!
                val forgeVersion = ForgeVersionBuilder()
                    .withForgeVersion(forge)
                    .withMods(enabledMods)
                    .withFileDeleter(mfd)
                    .build()
                builder.withModLoaderVersion(forgeVersion)
            }
            ModLoader.NEOFORGE -> {
                val neoforge = version.neoforge!!
                val neoVersion = NeoForgeVersionBuilder()
                    .withNeoForgeVersion(neoforge)
                    .withMods(enabledMods)
                    .withFileDeleter(mfd)
                    .build()
                builder.withModLoaderVersion(neoVersion)
            }
            ModLoader.QUILT -> {
                val quilt = version.quilt!!
                val quiltVersion = QuiltVersionBuilder()
                    .withQuiltVersion(quilt)
                    .withMods(enabledMods)
                    .withFileDeleter(mfd)
                    .build()
                builder.withModLoaderVersion(quiltVersion)
            }
            // No loader version or mods are passed here, so only vanilla files and extra files are
            // installed.
            ModLoader.VANILLA -> { /* no loader */ }
        }

        val updater = builder.build()
        updater.update(Paths.gameDir)
    }

    /**
     * Launch the game with the current auth info.
     * Returns the game process.
     */
    suspend fun launchGame(): Process = withContext(Dispatchers.IO) {
        val ext = ConfigManager.externalConfig
        val auth = AuthService.toAuthInfos()
        // The server list entry omits the default port 25565, giving just the host. Any other port
        // is appended as host:port.
        val serverArg = if (ext.server.port == 25565) ext.server.host
                        else ext.server.host + ":" + ext.server.port
        val serversDat = Paths.gameDir.resolve("servers.dat")
        ServersDat.ensureServer(serversDat, "ZaldeRen", serverArg)
        val modLoader = when (ext.version.modLoader) {
            ModLoader.FABRIC    -> NoFramework.ModLoader.FABRIC
            ModLoader.FORGE     -> NoFramework.ModLoader.FORGE
            ModLoader.NEOFORGE  -> NoFramework.ModLoader.NEO_FORGE
            ModLoader.QUILT     -> NoFramework.ModLoader.QUILT
            else                -> NoFramework.ModLoader.VANILLA
        }
        // Quick-join always carries the explicit port, even when it is 25565.
        val serverForQuickJoin = ext.server.host + ":" + ext.server.port

        val fw = NoFramework(Paths.gameDir, auth, GameFolder.FLOW_UPDATER)
        fw.setAdditionalVmArgs(jvmMemoryArgs())
        fw.setAdditionalArgs(listOf(
            "--quickPlayMultiplayer", serverForQuickJoin,
            "--server", ext.server.host,
            "--port", ext.server.port.toString(),
        ))
        fw.launch(
            ext.version.minecraft,
            (ext.version.fabric ?: ext.version.forge ?: ext.version.neoforge ?: ext.version.quilt ?: ""),
            modLoader
        )
    }

    /**
     * Build the `-Xmx`/`-Xms` JVM args for the game process. Uses the per-user override
     * from the internal config if set; otherwise auto-detects a default based on the
     * machine's total physical RAM. The max heap is never below 4096 MB and the initial
     * heap is a quarter of it, at least 512 MB.
     */
    private fun jvmMemoryArgs(): List<String> {
        val raw = ConfigManager.internalConfig.maxMemoryMb
        // A non-positive override means auto-detect. Example: no override and 16384 MB RAM give
        // -Xmx8192M and -Xms2048M. An override of 2048 is raised to -Xmx4096M with -Xms1024M.
        val mb = if (raw > 0) raw else autoDetectMaxMemoryMb()
        val heapMb = mb.coerceAtLeast(SystemSpec.MIN_RAM_MB)
        val initialMb = (heapMb / 4).coerceAtLeast(512)
        return listOf(
            "-Xmx" + heapMb + "M",
            "-Xms" + initialMb + "M",
        )
    }

    private fun autoDetectMaxMemoryMb(): Int = try {
        // 50 % of detected RAM, clamped to 4096–8192 MB.
        (SystemSpec.totalMemoryMb() / 2).coerceIn(SystemSpec.MIN_RAM_MB, SystemSpec.OPTIMAL_RAM_MB)
    } catch (e: Throwable) {
        // If RAM detection throws, the default is the 8192 MB upper bound.
        SystemSpec.OPTIMAL_RAM_MB
    }

    /**
     * Move disabled mods from mods/ to the disabled mods directory so Minecraft won't load them.
     */
    private fun applyDisabledMods() {
        val modsDir = Paths.gameDir.resolve("mods")
        // mods/ may not exist yet, for example before the first sync, so there is nothing to move.
        if (!Files.isDirectory(modsDir)) return
        // disabledMods holds mod names; a mod's file name can differ from its name.
        val ext = ConfigManager.externalConfig
        val disabled = ConfigManager.internalConfig.disabledMods.let { names ->
            names + (ext.mods + ext.optionalMods).filter { it.name in names }.map { it.fileName }
        }
        Files.list(modsDir).use { stream ->
            stream.forEach { jar ->
                val name = jar.fileName.toString()
                val base = name.removeSuffix(".jar")
                // An entry matches either with or without the extension, so "foo" and "foo.jar"
                // both disable foo.jar.
                if (base in disabled || name in disabled) {
                    val target = Paths.disabledModsDir.resolve(jar.fileName)
                    try {
                        // An existing file of the same name in the disabled directory is
                        // overwritten. A failed move is logged and the loop continues with the
                        // next file.
                        Files.move(jar, target, StandardCopyOption.REPLACE_EXISTING)
                    } catch (e: Throwable) {
                        ErrorHandler.log("Failed to disable mod ${jar.fileName}", e)
                    }
                }
            }
        }
    }

    data class SyncOutcome(
        val filesChecked: Int,
        val outdated: Int,
        val ranFullSync: Boolean,
        val repoDownloaded: Int = 0,
        val repoRemoved: Int = 0,
    )
}
