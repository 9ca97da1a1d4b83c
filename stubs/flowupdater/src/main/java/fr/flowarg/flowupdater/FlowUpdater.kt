// Stand-in for FlowUpdater (served by no registry reached here): installs the vanilla version, a mod
// loader, mods and extra files into a game dir, from the services' own addresses.
package fr.flowarg.flowupdater

import fr.flowarg.flowlogger.ILogger
import fr.flowarg.flowupdater.download.DownloadList
import fr.flowarg.flowupdater.download.IProgressCallback
import fr.flowarg.flowupdater.download.Step
import fr.flowarg.flowupdater.download.json.ExternalFile
import fr.flowarg.flowupdater.utils.UpdaterOptions
import fr.flowarg.flowupdater.versions.ModLoaderVersion
import fr.flowarg.flowupdater.versions.VanillaVersion
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class FlowUpdater private constructor(
    private val vanilla: VanillaVersion,
    private val callback: IProgressCallback?,
    private val options: UpdaterOptions,
    private val logger: ILogger?,
    private val externalFiles: List<ExternalFile>,
    private val modLoader: ModLoaderVersion?,
) {
    private class Download(val url: String, val target: Path, val sha1: String?, val size: Long)

    private val info = DownloadList.DownloadInfo()

    fun update(gameDir: Path) {
        step(Step.READ)
        val mc = vanilla.name
        val manifest = json(fetch("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"))
        val entry = manifest.getValue("versions").jsonArray.map { it.jsonObject }
            .firstOrNull { it.string("id") == mc } ?: throw IOException("Minecraft $mc is not in the version manifest")
        val versionText = fetch(entry.string("url")!!).decodeToString()
        Files.createDirectories(gameDir)
        Files.writeString(gameDir.resolve("$mc.json"), versionText)
        val version = json(versionText)

        step(Step.DL_LIBS)
        val client = version.getValue("downloads").jsonObject.getValue("client").jsonObject
        download(listOf(Download(client.string("url")!!, gameDir.resolve("client.jar"), client.string("sha1"), client.size()))
            + libraries(version, gameDir))

        step(Step.DL_ASSETS)
        val assetIndex = version.getValue("assetIndex").jsonObject
        val indexPath = gameDir.resolve("assets/indexes/${assetIndex.string("id")}.json")
        download(listOf(Download(assetIndex.string("url")!!, indexPath, assetIndex.string("sha1"), assetIndex.size())))
        download(json(Files.readString(indexPath))["objects"]?.jsonObject.orEmpty().values.map {
            val hash = it.jsonObject.string("hash")!!
            val path = "${hash.take(2)}/$hash"
            Download("https://resources.download.minecraft.net/$path", gameDir.resolve("assets/objects/$path"), hash, it.jsonObject.size())
        })

        if (modLoader != null) {
            step(Step.MOD_LOADER)
            val (fileName, profile) = modLoader.profile(mc) { fetch(it) }
            Files.writeString(gameDir.resolve(fileName), profile)
            download(libraries(json(profile), gameDir))

            step(Step.MODS)
            val modsDir = gameDir.resolve("mods")
            download(modLoader.mods.map { Download(it.downloadURL, modsDir.resolve(it.name), it.sha1, it.size) })
            if (modLoader.fileDeleter.useFileDeleter && Files.isDirectory(modsDir)) {
                val keep = modLoader.mods.map { it.name }.toSet() + modLoader.fileDeleter.modsToIgnore
                Files.newDirectoryStream(modsDir, "*.jar").use { jars ->
                    jars.filter { it.fileName.toString() !in keep }.forEach {
                        logger?.info("Deleting unlisted mod ${it.fileName}")
                        Files.delete(it)
                    }
                }
            }
        }

        step(Step.EXTERNAL_FILES)
        download(externalFiles.map { Download(it.downloadURL, gameDir.resolve(it.path), it.sha1, it.size) })
        step(Step.END)
        logger?.info("Minecraft $mc is up to date in $gameDir")
    }

    /** A library's download: `downloads.artifact` where given, else its Maven name under its `url`. */
    private fun libraries(version: JsonObject, gameDir: Path): List<Download> =
        version["libraries"]?.jsonArray.orEmpty().mapNotNull { element ->
            val lib = element.jsonObject
            val artifact = lib["downloads"]?.jsonObject?.get("artifact")?.jsonObject
            if (artifact != null) {
                Download(artifact.string("url")!!, gameDir.resolve("libraries").resolve(artifact.string("path")!!),
                    artifact.string("sha1"), artifact.size())
            } else {
                val (group, name, ver) = lib.string("name")?.split(":")?.takeIf { it.size >= 3 } ?: return@mapNotNull null
                val path = "${group.replace('.', '/')}/$name/$ver/$name-$ver.jar"
                val base = (lib.string("url") ?: "https://libraries.minecraft.net/").trimEnd('/')
                Download("$base/$path", gameDir.resolve("libraries").resolve(path), lib.string("sha1"), lib.size())
            }
        }

    /** Downloads each file that is missing or does not match its SHA-1; a download that does not match fails. */
    private fun download(downloads: List<Download>) {
        val pending = downloads.filter { d ->
            !Files.isRegularFile(d.target) ||
                (options.versionChecker && d.sha1 != null && !sha1(d.target).equals(d.sha1, ignoreCase = true))
        }
        info.totalToDownloadBytes += pending.sumOf { it.size.coerceAtLeast(0L) }
        for (d in pending) {
            logger?.info("Downloading ${d.url}")
            val bytes = fetch(d.url, countBytes = d.size <= 0L)
            if (d.sha1 != null && !sha1Of(bytes).equals(d.sha1, ignoreCase = true)) {
                throw IOException("SHA-1 mismatch for ${d.url}: expected ${d.sha1}, got ${sha1Of(bytes)}")
            }
            if (d.size > 0L) progress(d.size)
            Files.createDirectories(d.target.parent)
            val tmp = d.target.resolveSibling(d.target.fileName.toString() + ".part")
            Files.write(tmp, bytes)
            Files.move(tmp, d.target, StandardCopyOption.REPLACE_EXISTING)
            callback?.onFileDownloaded(d.target)
        }
    }

    private fun fetch(url: String, countBytes: Boolean = false): ByteArray {
        val connection = URI(url).toURL().openConnection()
        connection.setRequestProperty("User-Agent", "FlowUpdater")
        if (countBytes && connection.contentLengthLong > 0) info.totalToDownloadBytes += connection.contentLengthLong
        return try {
            connection.getInputStream().use { it.readBytes() }.also { if (countBytes) progress(it.size.toLong()) }
        } catch (e: IOException) {
            throw IOException("Download of $url failed: ${e.message}", e)
        }
    }

    private fun progress(bytes: Long) {
        info.downloadedBytes += bytes
        callback?.update(info)
    }

    private fun step(step: Step) {
        logger?.debug("Step $step")
        callback?.step(step)
    }

    private fun json(text: ByteArray) = json(text.decodeToString())
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content
    private fun JsonObject.size() = this["size"]?.jsonPrimitive?.longOrNull ?: 0L

    private fun sha1(path: Path) = sha1Of(Files.readAllBytes(path))
    private fun sha1Of(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    class FlowUpdaterBuilder {
        private var vanilla: VanillaVersion? = null
        private var callback: IProgressCallback? = null
        private var options = UpdaterOptions.UpdaterOptionsBuilder().build()
        private var logger: ILogger? = null
        private var externalFiles: List<ExternalFile> = emptyList()
        private var modLoader: ModLoaderVersion? = null

        fun withVanillaVersion(vanilla: VanillaVersion) = apply { this.vanilla = vanilla }
        fun withProgressCallback(callback: IProgressCallback) = apply { this.callback = callback }
        fun withUpdaterOptions(options: UpdaterOptions) = apply { this.options = options }
        fun withLogger(logger: ILogger) = apply { this.logger = logger }
        fun withExternalFiles(externalFiles: List<ExternalFile>) = apply { this.externalFiles = externalFiles }
        fun withModLoaderVersion(modLoader: ModLoaderVersion) = apply { this.modLoader = modLoader }
        fun build() = FlowUpdater(vanilla ?: error("No vanilla version given"), callback, options, logger, externalFiles, modLoader)
    }
}
