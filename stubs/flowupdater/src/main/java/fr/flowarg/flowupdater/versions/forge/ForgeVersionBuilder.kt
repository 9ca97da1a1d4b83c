// Stand-in for FlowUpdater (served by no registry reached here): Forge from its installer jar.
package fr.flowarg.flowupdater.versions.forge

import fr.flowarg.flowupdater.versions.ModLoaderVersion
import fr.flowarg.flowupdater.versions.ModLoaderVersionBuilder

class ForgeVersionBuilder : ModLoaderVersionBuilder<ForgeVersionBuilder>() {
    fun withForgeVersion(version: String) = apply { loaderVersion = version }

    override fun build(): ModLoaderVersion = object : ModLoaderVersion(loaderVersion, mods, fileDeleter) {
        override fun profile(minecraft: String, fetch: (String) -> ByteArray): Pair<String, String> {
            // Accepts "47.2.0" as well as "1.20.1-47.2.0".
            val forge = version.removePrefix("$minecraft-")
            val full = "$minecraft-$forge"
            val url = "https://maven.minecraftforge.net/net/minecraftforge/forge/$full/forge-$full-installer.jar"
            return "$minecraft-forge-$forge.json" to versionJsonOfInstaller(fetch(url))
        }
    }
}
