// Stand-in for FlowUpdater (served by no registry reached here): a mod loader to install, with its mods.
package fr.flowarg.flowupdater.versions

import fr.flowarg.flowupdater.download.json.Mod
import fr.flowarg.flowupdater.utils.ModFileDeleter
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

abstract class ModLoaderVersion(
    val version: String,
    val mods: List<Mod>,
    val fileDeleter: ModFileDeleter,
) {
    /** The loader's version JSON for [minecraft]: the file name OpenLauncherLib looks for, and its text. */
    abstract fun profile(minecraft: String, fetch: (String) -> ByteArray): Pair<String, String>

    /** The `version.json` that a Forge-style installer jar carries. */
    protected fun versionJsonOfInstaller(installer: ByteArray): String {
        ZipInputStream(ByteArrayInputStream(installer)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: error("version.json not found in the installer")
                if (entry.name == "version.json") return zip.readBytes().decodeToString()
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
abstract class ModLoaderVersionBuilder<B : ModLoaderVersionBuilder<B>> {
    protected var loaderVersion = ""
    protected var mods: List<Mod> = emptyList()
    protected var fileDeleter = ModFileDeleter(false)

    fun withMods(mods: List<Mod>): B = apply { this.mods = mods } as B
    fun withFileDeleter(fileDeleter: ModFileDeleter): B = apply { this.fileDeleter = fileDeleter } as B
    abstract fun build(): ModLoaderVersion
}
