// Stand-in for GitHub (api.github.com, raw.githubusercontent.com, github.com release downloads):
// serves each repo from stubs/data/github/{owner}/{repo}, whose main/ folder is the main branch
// and whose releases/{tag}/ folders hold the release assets.
package com.zalderen.stubs

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

class GitHubStub(private val root: Path) {
    init {
        placeholderClip(root.resolve("example-org/example-repo/releases/media/background.y4m"))
    }

    /** The background clip placeholder: 3 s of one solid colour, as raw YUV4MPEG2 video. */
    private fun placeholderClip(file: Path) {
        if (Files.exists(file)) return
        val (width, height) = 64 to 36
        val frame = "FRAME\n".toByteArray() + ByteArray(width * height) { 80 } +
            ByteArray(width * height / 4) { 146.toByte() } + ByteArray(width * height / 4) { 100 }
        Files.createDirectories(file.parent)
        Files.write(file, "YUV4MPEG2 W$width H$height F10:1 Ip A1:1 C420jpeg\n".toByteArray() +
            (1..30).fold(ByteArray(0)) { clip, _ -> clip + frame })
    }

    fun handle(host: String, request: Request): Response? = when (host) {
        "api.github.com" -> api(request.path.removePrefix("/repos/").split('/', limit = 3), request)
        "raw.githubusercontent.com" -> request.path.removePrefix("/").split('/', limit = 4).let { parts ->
            if (parts.size == 4 && parts[2] == "main") file(repo(parts)?.resolve("main"), parts[3]) else notFound
        }
        "github.com" -> request.path.removePrefix("/").split('/', limit = 6).let { parts ->
            if (parts.size == 6 && parts[2] == "releases" && parts[3] == "download") {
                file(repo(parts)?.resolve("releases")?.resolve(parts[4]), parts[5])
            } else notFound
        }
        else -> null
    }

    private fun repo(parts: List<String>): Path? =
        parts.takeIf { it.size >= 2 }?.let { root.resolve(it[0]).resolve(it[1]) }?.takeIf { it.isDirectory() }

    private fun file(dir: Path?, path: String): Response {
        val file = dir?.resolve(path)?.normalize()?.takeIf { dir != null && it.startsWith(dir) && it.isRegularFile() }
            ?: return notFound
        return Response(200, Files.readAllBytes(file), "application/octet-stream")
    }

    /** `/repos/{owner}/{repo}/...`: the trees, blobs and releases APIs. */
    private fun api(parts: List<String>, request: Request): Response {
        val repo = repo(parts) ?: return notFound
        val rest = parts.getOrElse(2) { "" }
        val (owner, name) = parts
        return when {
            rest == "git/trees/main" -> Response(200, json(mapOf(
                "sha" to "main", "truncated" to false,
                "tree" to blobs(repo.resolve("main")).map { (path, file) ->
                    mapOf("path" to path, "mode" to "100644", "type" to "blob", "sha" to gitSha(file), "size" to Files.size(file))
                },
            )).toString())
            rest.startsWith("git/blobs/") -> rest.removePrefix("git/blobs/").let { sha ->
                blobs(repo.resolve("main")).map { it.second }.firstOrNull { gitSha(it) == sha }
                    ?.let { ok("sha" to sha, "size" to Files.size(it), "encoding" to "base64",
                        "content" to Base64.getMimeEncoder().encodeToString(Files.readAllBytes(it))) } ?: notFound
            }
            rest == "releases" -> Response(200, json(releases(repo, owner, name)).toString())
            rest == "releases/latest" -> releases(repo, owner, name).firstOrNull()?.let { Response(200, json(it).toString()) } ?: notFound
            rest.startsWith("releases/tags/") -> releases(repo, owner, name)
                .firstOrNull { it["tag_name"] == rest.removePrefix("releases/tags/") }
                ?.let { Response(200, json(it).toString()) } ?: notFound
            else -> notFound
        }
    }

    private fun blobs(dir: Path): List<Pair<String, Path>> =
        if (!dir.isDirectory()) emptyList()
        else Files.walk(dir).use { files ->
            files.filter { it.isRegularFile() }.map { dir.relativize(it).toString().replace('\\', '/') to it }.toList()
        }.sortedBy { it.first }

    /** Releases newest first; a release's time is its newest asset's. */
    private fun releases(repo: Path, owner: String, name: String): List<Map<String, Any>> {
        val dir = repo.resolve("releases")
        if (!dir.isDirectory()) return emptyList()
        return Files.list(dir).use { it.filter { tag -> tag.isDirectory() }.toList() }.map { tag ->
            val assets = Files.list(tag).use { it.filter { file -> file.isRegularFile() && !file.fileName.toString().endsWith(".part") }.toList() }
                .sortedBy { it.fileName.toString() }
            val updated = assets.maxOfOrNull { Files.getLastModifiedTime(it).toInstant() } ?: Files.getLastModifiedTime(tag).toInstant()
            mapOf(
                "id" to (tag.fileName.toString().hashCode().toLong() and 0xffffffL),
                "tag_name" to tag.fileName.toString(), "name" to tag.fileName.toString(),
                "published_at" to updated.toString(), "draft" to false, "prerelease" to false,
                "assets" to assets.map { asset ->
                    mapOf(
                        "id" to (asset.toString().hashCode().toLong() and 0xffffffL), "name" to asset.fileName.toString(),
                        "size" to Files.size(asset), "updated_at" to Files.getLastModifiedTime(asset).toInstant().toString(),
                        "browser_download_url" to "https://github.com/$owner/$name/releases/download/${tag.fileName}/${asset.fileName}",
                    )
                },
            )
        }.sortedByDescending { java.time.Instant.parse(it["published_at"].toString()) }
    }

    /** Git's blob id: SHA-1 of "blob <size>\0" and the content. */
    private fun gitSha(file: Path): String {
        val bytes = Files.readAllBytes(file)
        return sha1("blob ${bytes.size}\u0000".toByteArray() + bytes)
    }
}
