package com.zalderen.launcher.data.game

import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Ermittelt, welche Dateien im Client-Ordner (mods/ und Zusatzdateien) NICHT dem
 * Manifest entsprechen — nur diese müssen synchronisiert werden.
 *
 * - Standard-Scan: Prüfung per Manifest-SHA + size/mtime-Cache,
 *   ohne jedes Mal zu hashen.
 * - Tiefer Scan: echter SHA-1 jeder erwarteten Datei.
 */
class FileVerifier(private val gameDir: Path) {

    data class SyncPlan(
        val outdated: List<String>,       // relPath fehlt / falsch / manipuliert
        val totalChecked: Int,
        val baseInstalled: Boolean,
        val fingerprint: String,          // Version + Modliste
        val orphanMods: List<String> = emptyList(), // Fremd-Mods (nicht im Manifest)
    )

    private data class Target(val relPath: String, val sha1: String, val enforceContent: Boolean)

    /** size/mtime + verifizierter Hash. */
    @Serializable
    private data class CacheEntry(val size: Long, val mtime: Long, val sha1: String)

    private val cachePath = Paths.appDataDir.resolve("verify-cache.json")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param deep true → echten SHA-1 jeder erwarteten Datei prüfen (langsamer, findet Beschädigungen).
     * @param onProgress (geprüft, gesamt) für die Fortschrittsanzeige.
     */
    fun scan(deep: Boolean, onProgress: (checked: Int, total: Int) -> Unit): SyncPlan {
        val targets = targets()
        val cache = loadCache()
        val outdated = mutableListOf<String>()
        val total = targets.size

        targets.forEachIndexed { index, target ->
            val path = gameDir.resolve(target.relPath)
            if (!Files.isRegularFile(path)) {
                outdated.add(target.relPath)
                // A missing file drops its entry, so a later copy at the same path is always
                // hashed before it is trusted.
                cache.remove(target.relPath)
                onProgress(index + 1, total)
                return@forEachIndexed
            }

            val size = Files.size(path)
            // If mtime cannot be read it falls back to 0. refreshAfterSync uses the same fallback,
            // so cached and current values still compare consistently.
            val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(0L)
            val cached = cache[target.relPath]
            // With no cache entry, cached?.sha1 is null and never equals the non-null manifest
            // hash, so this is false. The cached!! below is reached only when an entry exists.
            val manifestUnchanged = !deep && cached?.sha1.equals(target.sha1, ignoreCase = true)

            when {
                deep -> verifyByHash(path, size, mtime, target, cache, outdated)
                // Manifest-Hash geändert oder kein Cache-Eintrag → Bytes gegen DIESEN Hash prüfen.
                !manifestUnchanged -> verifyByHash(path, size, mtime, target, cache, outdated)
                // Mods: size/mtime geändert → neu hashen
                target.enforceContent -> {
                    if (cached!!.size != size || cached.mtime != mtime) {
                        verifyByHash(path, size, mtime, target, cache, outdated)
                    }
                }
                // Zusatzdatei mit unverändertem Manifest-Hash → geänderte Metadaten
                // ohne Hashen in den Cache übernehmen
                cached!!.size != size || cached.mtime != mtime -> {
                    // Extra files are trusted on changed size or mtime: the manifest hash is
                    // stored without rehashing. Only mods get their content rechecked.
                    cache[target.relPath] = CacheEntry(size, mtime, target.sha1)
                }
            }
            onProgress(index + 1, total)
        }

        saveCache(cache)
        return SyncPlan(
            outdated = outdated,
            totalChecked = total,
            baseInstalled = baseInstallPresent(),
            fingerprint = fingerprint(targets),
            orphanMods = orphanMods(),
        )
    }

    // ── Internals ────────────────────────────────────────────────────

    /** Fremd-Mods: .jar-Dateien in mods/, die nicht im externen Manifest stehen
     *  (z. B. manuell nachinstallierte Mods). */
    private fun orphanMods(): List<String> {
        val modsDir = gameDir.resolve("mods")
        if (!Files.isDirectory(modsDir)) return emptyList()
        val ext = ConfigManager.externalConfig
        // Disabled mods are still in the known set, so they are never reported as orphans even
        // though targets() skips them.
        val known = (ext.mods + ext.optionalMods).map { it.fileName }.toHashSet()
        return runCatching {
            Files.newDirectoryStream(modsDir, "*.jar").use { stream ->
                stream.map { it.fileName.toString() }
                    .filter { it !in known }
                    .map { "mods/$it" }
                    .sorted()
            }
        }.onFailure { ErrorHandler.log("orphan mod scan failed", it) }.getOrDefault(emptyList())
    }

    /** Nach erfolgreicher Synchronisation: Cache aus den vorhandenen Dateien
     *  komplett neu aufbauen, ohne zu hashen. */
    fun refreshAfterSync() {
        val cache = HashMap<String, CacheEntry>()
        for (target in targets()) {
            val path = gameDir.resolve(target.relPath)
            if (!Files.isRegularFile(path)) continue
            val size = Files.size(path)
            val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(0L)
            // After a sync, files are assumed to match the manifest, so its hash is recorded
            // without hashing. Missing files get no entry and are flagged by the next scan.
            cache[target.relPath] = CacheEntry(size, mtime, target.sha1)
        }
        saveCache(cache)
    }

    /** Minecraft-Basis ist installiert, wenn client.jar (> 1 MB) + libraries/ existieren. */
    fun baseInstallPresent(): Boolean {
        val clientJar = gameDir.resolve("client.jar")
        val libraries = gameDir.resolve("libraries")
        return Files.isRegularFile(clientJar) &&
                runCatching { Files.size(clientJar) > 1_000_000L }.getOrDefault(false) &&
                Files.isDirectory(libraries)
    }

    /** Fingerprint über Versionsangaben + Zieldateien mit ihren Hashes. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun currentFingerprint(): String = fingerprint(targets())

    private fun verifyByHash(
        path: Path, size: Long, mtime: Long, target: Target,
        cache: MutableMap<String, CacheEntry>, outdated: MutableList<String>,
    ) {
        val actual = sha1Of(path)
        // A null hash means reading failed, and it counts as outdated just like a mismatch.
        if (actual != null && actual.equals(target.sha1, ignoreCase = true)) {
            cache[target.relPath] = CacheEntry(size, mtime, target.sha1)
        } else {
            outdated.add(target.relPath)
            cache.remove(target.relPath)
        }
    }

    private fun targets(): List<Target> {
        val ext = ConfigManager.externalConfig
        val disabled = ConfigManager.internalConfig.disabledMods
        val mods = (ext.mods + ext.optionalMods)
            .filter { it.name !in disabled }
            .map { Target("mods/${it.fileName}", it.sha1, enforceContent = true) }
        val extras = ext.extraFiles
            .filter { it.url.contains("/releases/download/") }
            .map { Target(it.path, it.sha1, enforceContent = false) }
        return mods + extras
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun fingerprint(targets: List<Target>): String {
        val v = ConfigManager.externalConfig.version
        val md = MessageDigest.getInstance("SHA-1")
        md.update("${v.minecraft}|${v.fabric}|${v.forge}|${v.neoforge}|${v.quilt}".toByteArray())
        // Targets are sorted and hashes lowercased, so manifest order and hash case do not change
        // the fingerprint. Any version, path or hash change does.
        targets.sortedBy { it.relPath }.forEach {
            md.update("${it.relPath}=${it.sha1.lowercase()}\n".toByteArray())
        }
        // A 20-byte SHA-1 digest gives a 40-character lowercase hex string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha1Of(path: Path): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-1")
        Files.newInputStream(path).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                // read() returns -1 at end of stream. A read of 0 bytes just loops again.
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }.onFailure { ErrorHandler.log("sha1 failed for $path", it) }.getOrNull()

    private fun loadCache(): MutableMap<String, CacheEntry> {
        if (!Files.exists(cachePath)) return HashMap()
        // Unlesbarer Cache → leer starten: der Cache wird pro Scan ohnehin neu
        // geschrieben, ein leerer Start-Cache heißt nur: diesmal alles einmal hashen.
        return runCatching {
            // The decoded map is copied into a HashMap because scan() adds and removes entries.
            HashMap(json.decodeFromString<Map<String, CacheEntry>>(Files.readString(cachePath)))
        }.onFailure {
            ErrorHandler.log("verify-cache unreadable — rebuilding", it)
        }.getOrElse { HashMap() }
    }

    private fun saveCache(cache: Map<String, CacheEntry>) {
        // A failed write is only logged. The next scan then rehashes whatever lacks a matching
        // entry.
        runCatching { Files.writeString(cachePath, json.encodeToString(cache)) }
            .onFailure { ErrorHandler.log("Failed to write verify-cache", it) }
    }
}
