package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration

/**
 * Keeps the managed content under `gameDir` (`config/`, `resourcepacks/`, `shaderpacks/`,
 * `datapacks/`, `emotes/`, `options.txt`) in sync with the GitHub repo.
 *
 * Approach:
 *  - One GitHub call lists the whole tree (with blob SHAs) — only files whose blob SHA differs
 *    from what was last applied (`repo-sync.json`) are downloaded.
 *  - Downloads use `raw.githubusercontent.com`, verified against the blob SHA; if the raw
 *    download mismatches, fall back to the blob API.
 *  - Files removed upstream are deleted locally (mirror behaviour).
 *  - Scoped to the managed paths only; everything else under `gameDir` is never touched here.
 */
class RepoContentSync(
    private val gh: GitHubService,
    private val onStatus: (String) -> Unit = {},
    private val onProgress: (Float) -> Unit = {},
    private val onUpdating: (Boolean) -> Unit = {},
) {

    private val managedFolders = listOf(
        "config/", "resourcepacks/", "shaderpacks/", "datapacks/", "emotes/",
    )
    private val managedTopFiles = setOf("options.txt")

    /** Long read timeout for large downloads. */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(20))
        .readTimeout(Duration.ofMinutes(10))
        .build()

    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    private val statePath = Paths.appDataDir.resolve("repo-sync.json")

    data class Outcome(val downloaded: Int, val removed: Int, val checked: Int)

    private fun managed(path: String): Boolean =
        path in managedTopFiles || managedFolders.any { path.startsWith(it) }

    /**
     * @param deep when `true`, verify every file's blob SHA against the local file (hashing files
     * on disk) instead of trusting `repo-sync.json`. Slower, but repairs local files that no longer
     * match the recorded state.
     */
    suspend fun sync(deep: Boolean = false): Outcome = withContext(Dispatchers.IO) {
        onStatus("Checking GitHub for updates…")
        val tree = try {
            gh.fetchRepoTree()
        } catch (e: Throwable) {
            ErrorHandler.log("RepoContentSync: tree fetch failed — skipping repo sync", e)
            // A tree failure leaves state and local files untouched.
            return@withContext Outcome(0, 0, 0)
        }
        val remote = tree.filter { managed(it.path) }
        val state = loadState()

        var downloaded = 0
        var updating = false
        remote.forEachIndexed { i, blob ->
            onProgress(if (remote.isNotEmpty()) i.toFloat() / remote.size else -1f)
            val target = Paths.gameDir.resolve(blob.path)
            val needed = when {
                // A missing file is always fetched, whatever state says.
                !Files.isRegularFile(target) -> true
                // Deep mode: never trust state — if the local file doesn't hash to the repo blob,
                // re-fetch it.
                deep -> gitBlobSha(target) != blob.sha
                // Fast path: trust state when we have a record; otherwise verify the local file.
                !state.containsKey(blob.path) -> gitBlobSha(target) != blob.sha
                else -> state[blob.path] != blob.sha
            }
            if (!needed) {
                state[blob.path] = blob.sha // already correct — record it so later runs can fast-path
                return@forEachIndexed
            }
            // `onUpdating(true)` fires at most once, and only when the first download is needed.
            if (!updating) { updating = true; onUpdating(true) }
            onStatus("Updating ${blob.path.substringAfterLast('/')}")
            // On failure the old record, if any, stays in state. That leaves a mismatch, so the
            // next run retries this file.
            if (download(blob, target)) {
                state[blob.path] = blob.sha
                downloaded++
            }
        }

        // Mirror: drop managed files that are no longer in the upstream tree.
        val remotePaths = remote.mapTo(HashSet()) { it.path }
        var removed = 0
        // Iterate over a copy because entries are removed from `state` inside the loop. Only paths
        // recorded in state are candidates, so local files that were never recorded are never
        // deleted.
        for (path in state.keys.toList()) {
            if (path !in remotePaths && managed(path)) {
                val local = Paths.gameDir.resolve(path)
                try {
                    if (Files.deleteIfExists(local)) removed++
                } catch (e: Throwable) {
                    ErrorHandler.log("RepoContentSync: failed to remove orphan $path", e)
                }
                state.remove(path)
            }
        }

        if (updating || removed > 0) onUpdating(false)
        // State is saved even when some downloads failed. Only successful or already-correct files
        // carry the new SHA.
        saveState(state)
        onProgress(-1f)
        ErrorHandler.log("RepoContentSync: checked=${remote.size} downloaded=$downloaded removed=$removed deep=$deep")
        Outcome(downloaded, removed, remote.size)
    }

    /** Download one file via raw.githubusercontent.com, verified against [blob]'s git sha. */
    private suspend fun download(blob: RepoBlob, target: Path): Boolean =
        withContext(Dispatchers.IO) {
            Files.createDirectories(target.parent)
            // The temp file sits in the target's own folder, so the final move stays on one
            // filesystem. The target is only replaced after the SHA check passes, so a partial or
            // mismatched download never overwrites a good file.
            val tmp = Files.createTempFile(target.parent, "ga-dl-", ".part")
            try {
                val url = rawUrl(blob.path)
                http.newCall(
                    Request.Builder().url(url).header("User-Agent", "ZaldeRen-Launcher").build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code} for $url")
                    val body = resp.body ?: error("empty body for $url")
                    Files.newOutputStream(tmp).use { out -> body.byteStream().copyTo(out) }
                }
                // The raw URL serves whatever the `main` branch holds at request time. Its content
                // is therefore checked against the blob SHA from the tree, and the blob API is the
                // fallback.
                if (gitBlobSha(tmp) != blob.sha) {
                    ErrorHandler.log("RepoContentSync: raw mismatch for ${blob.path} — using blob API")
                    val bytes = gh.fetchBlobBytes(blob.sha)
                        ?: error("blob API returned no content for ${blob.path}")
                    Files.write(tmp, bytes)
                    if (gitBlobSha(tmp) != blob.sha) error("blob sha mismatch after API fetch for ${blob.path}")
                }
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
                true
            } catch (e: Throwable) {
                ErrorHandler.log("RepoContentSync: download failed for ${blob.path}", e)
                runCatching { Files.deleteIfExists(tmp) }
                false
            }
        }

    /** https://raw.githubusercontent.com/<repo>/main/<path>, path segments URL-encoded. */
    private fun rawUrl(path: String): String {
        // `URLEncoder` does form encoding, which turns spaces into "+", so they are rewritten as
        // %20. Splitting on '/' keeps the separators literal. For example, "config/my file.txt"
        // becomes "config/my%20file.txt".
        val encoded = path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        return "https://raw.githubusercontent.com/${gh.repo}/main/$encoded"
    }

    /** Git blob sha1: sha1("blob <size>\0" + content). */
    private fun gitBlobSha(path: Path): String {
        val md = MessageDigest.getInstance("SHA-1")
        // The git header is "blob <size>" followed by a NUL byte, then the raw content. For
        // example, a 5-byte file is hashed as "blob 5", then 0, then the 5 bytes.
        md.update("blob ${Files.size(path)}".toByteArray(Charsets.US_ASCII))
        md.update(0)
        Files.newInputStream(path).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun loadState(): MutableMap<String, String> {
        // With no state file, every existing file is hashed once on the fast path and then
        // recorded.
        if (!Files.exists(statePath)) return HashMap()
        return try {
            // Copy into a `HashMap` so the caller can mutate the result.
            HashMap(json.decodeFromString<Map<String, String>>(Files.readString(statePath)))
        } catch (e: Throwable) {
            ErrorHandler.log("repo-sync state unreadable — rebuilding", e)
            HashMap()
        }
    }

    private fun saveState(state: Map<String, String>) {
        try {
            Files.writeString(statePath, json.encodeToString(state))
        } catch (e: Throwable) {
            ErrorHandler.log("RepoContentSync: failed to write state", e)
        }
    }
}
