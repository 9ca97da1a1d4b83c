/*
 * Reads files, releases and git trees from one GitHub repository over HTTP. Every call builds its
 * request through req, runs a blocking OkHttp call on Dispatchers.IO and, where JSON comes back,
 * decodes it with the shared lenient Json instance. Failure handling differs: fetchManifestJson
 * and fetchRepoTree throw, while the other fetches return null or an empty list. fetchRepoTree
 * yields RepoBlob entries whose sha can be passed to fetchBlobBytes to download each file's
 * content.
 */
package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.core.ErrorHandler
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Thin wrapper around GitHub's public APIs plus
 * raw.githubusercontent.com. All network calls are suspending and
 * dispatched on Dispatchers.IO. An optional token is sent as a
 * Bearer Authorization header.
 */
class GitHubService(
    val repo: String,          // "owner/repo"
    private val token: String? = null
) {
    /**
     * One client serves every call. The five-minute read timeout leaves room for large bodies such
     * as a full recursive tree.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(20))
        .readTimeout(Duration.ofMinutes(5))
        .build()

    /**
     * ignoreUnknownKeys lets GitHub responses carry fields that GhRelease, GitTree or GitBlob do
     * not declare without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun req(url: String): Request {
        val b = Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "ZaldeRen-Launcher")
        // With a null token the header is left off and the request goes out unauthenticated.
        token?.let { b.header("Authorization", "Bearer $it") }
        return b.build()
    }

    /** Fetch manifest.json from raw.githubusercontent.com on a given branch. */
    suspend fun fetchManifestJson(branch: String = "main",
                                  file: String = "manifest.json"): String =
        withContext(Dispatchers.IO) {
            val url = "https://raw.githubusercontent.com/$repo/$branch/$file"
            // use closes the response even when error throws inside the block.
            http.newCall(req(url)).execute().use { resp ->
                if (!resp.isSuccessful)
                    // error throws IllegalStateException, so callers get an exception here rather
                    // than the null that fetchRawTextOrNull returns.
                    error("GitHub raw fetch $url failed: ${resp.code}")
                resp.body?.string() ?: error("Empty response for $url")
            }
        }

    /**
     * Fetch an arbitrary raw-content file at the given branch.
     * Returns null on a non-successful response, an empty body or an error.
     */
    suspend fun fetchRawTextOrNull(file: String, branch: String = "main"): String? =
        withContext(Dispatchers.IO) {
            val url = "https://raw.githubusercontent.com/$repo/$branch/$file"
            try {
                // The same URL pattern as fetchManifestJson, but a non-2xx status yields null
                // instead of throwing.
                http.newCall(req(url)).execute().use { resp ->
                    if (!resp.isSuccessful) null else resp.body?.string()
                }
            } catch (t: Throwable) {
                ErrorHandler.log(
                    "fetchRawTextOrNull($url) failed", t)
                // Any failure is logged and reported to the caller only as null.
                null
            }
        }

    // ── Releases API ────────────────────────────────────────────────────

    suspend fun listReleases(): List<GhRelease> = withContext(Dispatchers.IO) {
        // per_page=100 with no further paging, so at most 100 releases come back.
        val url = "https://api.github.com/repos/$repo/releases?per_page=100"
        http.newCall(req(url)).execute().use { resp ->
            if (!resp.isSuccessful) {
                ErrorHandler.log(
                    "listReleases failed: HTTP ${resp.code}")
                // return@withContext ends the whole block with an empty list, and use still closes
                // the response on the way out.
                return@withContext emptyList()
            }
            val body = resp.body?.string() ?: return@withContext emptyList()
            // Decoding errors are not caught here and reach the caller.
            json.decodeFromString(ListSerializer(GhRelease.serializer()), body)
        }
    }

    /**
     * return@use null makes use, and so withContext, produce null. The tag is inserted into the
     * path unescaped.
     */
    suspend fun getReleaseByTag(tag: String): GhRelease? = withContext(Dispatchers.IO) {
        val url = "https://api.github.com/repos/$repo/releases/tags/$tag"
        http.newCall(req(url)).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val body = resp.body?.string() ?: return@use null
            json.decodeFromString(GhRelease.serializer(), body)
        }
    }

    /**
     * Fetch the release GitHub reports as latest.
     * Returns null on a non-successful response or an empty body.
     */
    suspend fun getLatestRelease(): GhRelease? = withContext(Dispatchers.IO) {
        val url = "https://api.github.com/repos/$repo/releases/latest"
        http.newCall(req(url)).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val body = resp.body?.string() ?: return@use null
            json.decodeFromString(GhRelease.serializer(), body)
        }
    }

    /** Resolve a release-asset's download URL by filename. */
    fun assetUrl(release: GhRelease, assetName: String): String? =
        release.assets.firstOrNull { it.name == assetName }?.browserDownloadUrl

    // ── Git Trees API ───────────────────────────────────────────────────

    /** Fetch the full recursive git tree for the given branch. */
    suspend fun fetchRepoTree(branch: String = "main"): List<RepoBlob> =
        withContext(Dispatchers.IO) {
            // recursive=1 asks GitHub to return every nested entry under the branch in one
            // response.
            val url = "https://api.github.com/repos/$repo/git/trees/$branch?recursive=1"
            http.newCall(req(url)).execute().use { resp ->
                if (!resp.isSuccessful)
                    error("git tree fetch $url failed: ${resp.code}")
                val body = resp.body?.string() ?: error("Empty tree response for $url")
                val tree = json.decodeFromString(GitTree.serializer(), body)
                // When the tree is truncated the partial list is still returned; only a log line
                // records it.
                if (tree.truncated) {
                    ErrorHandler
                        .log("GitHub tree for $repo is truncated — some files may be missed")
                }
                // Only "blob" entries are kept, so directory entries drop out. Entries without a
                // path are skipped, and a missing size becomes 0.
                tree.tree
                    .filter { it.type == "blob" }
                    .mapNotNull { e -> e.path?.let { RepoBlob(path = it, sha = e.sha, size = e.size ?: 0L) } }
            }
        }

    /** Fetch a single blob by SHA and return its bytes. */
    suspend fun fetchBlobBytes(sha: String): ByteArray? = withContext(Dispatchers.IO) {
        val url = "https://api.github.com/repos/$repo/git/blobs/$sha"
        try {
            http.newCall(req(url)).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body?.string() ?: return@use null
                val blob = json.decodeFromString(GitBlob.serializer(), body)
                // Any encoding other than base64 yields null rather than raw content.
                if (blob.encoding.equals("base64", ignoreCase = true)) {
                    // The MIME decoder skips line breaks inside content, which the basic decoder
                    // would reject.
                    Base64.getMimeDecoder().decode(blob.content)
                } else null
            }
        } catch (t: Throwable) {
            // Network, JSON and base64 failures all end here as a log line and a null result.
            ErrorHandler.log("fetchBlobBytes($sha) failed", t)
            null
        }
    }
}
