/*
 * Checks a GitHub release for a newer launcher JAR and stages it beside the deployed one.
 * updateIfNeeded takes the tag and asset name from the external config, falling back to the latest
 * release. It compares the asset's update time with a baseline built from internal config and the
 * deployed file's modification time. A newer asset is downloaded to a .part file, moved into
 * place, and its time recorded; otherwise any leftover partial download is deleted. The method
 * returns true only when a JAR was staged.
 */
package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import okhttp3.OkHttpClient
import okhttp3.Request
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant

/**
 * Self-updates the launcher's runtime JAR from a GitHub release asset, keyed on the asset's
 * `updated_at` timestamp against the later of the recorded last-modified time and the deployed
 * JAR's mtime.
 *
 * The downloaded JAR is staged to a `.new` sibling. The new launcher takes effect on next launch.
 */
class LauncherFetcher(private val github: GitHubService) {

    private val http = OkHttpClient()

    suspend fun updateIfNeeded(): Boolean {
        // Without readable external config there is nothing to look up, so the method reports no
        // update.
        val ext = runCatching { ConfigManager.externalConfig }.getOrNull() ?: return false
        val release = github.getReleaseByTag(ext.launcher.releaseTag) ?: github.getLatestRelease() ?: run {
            ErrorHandler.log("No launcher release found for tag ${ext.launcher.releaseTag}")
            return false
        }
        val asset = release.assets.firstOrNull { it.name == ext.launcher.assetName } ?: run {
            ErrorHandler.log("Asset ${ext.launcher.assetName} not in release ${release.tagName}")
            return false
        }
        // An unparseable timestamp becomes 0, which never exceeds a baseline of 0 or more, so no
        // download follows.
        val remoteMillis = runCatching { Instant.parse(asset.updatedAt).toEpochMilli() }.getOrDefault(0L)
        val deployedMtime = runCatching {
            Files.getLastModifiedTime(Paths.launcherJar).toMillis()
        }.getOrDefault(0L)
        // For example, a recorded 1000 and a modification time of 2000 give a baseline of 2000; a
        // remote 1500 is skipped and a remote 2500 is downloaded.
        val baseline = maxOf(ConfigManager.internalConfig.launcherLastModified, deployedMtime)
        if (remoteMillis <= baseline) return cleanupStale().let { false }

        val staged = Paths.launcherJar.resolveSibling("launcher.jar.new")
        download(asset.browserDownloadUrl, staged)
        // The time is recorded only after download returns; if download throws, the exception
        // reaches the caller and the next call tries again.
        ConfigManager.updateInternal { it.copy(launcherLastModified = remoteMillis) }
        ErrorHandler.log("Launcher self-update staged from ${release.tagName} (${asset.updatedAt}); applies next launch")
        return true
    }

    private fun cleanupStale() {
        runCatching {
            Files.deleteIfExists(Paths.launcherJar.resolveSibling("launcher.jar.new.part"))
        }
    }

    private fun download(url: String, target: Path) {
        val resp = http.newCall(Request.Builder().url(url).header("User-Agent", "ZaldeRen-Launcher").build()).execute()
        resp.use {
            if (!it.isSuccessful) throw IllegalStateException("Download $url failed: HTTP ${it.code}")
            val body = it.body ?: throw IllegalStateException("Empty body for $url")
            val tmp = target.resolveSibling(target.fileName.toString() + ".part")
            body.byteStream().use { input -> Files.copy(input, tmp, StandardCopyOption.REPLACE_EXISTING) }
            // The move happens only after the full copy, so the target never holds a partial body.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
