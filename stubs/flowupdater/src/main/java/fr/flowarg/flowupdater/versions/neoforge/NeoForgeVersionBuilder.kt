// Stand-in for FlowUpdater (served by no registry reached here): NeoForge from its installer jar.
package fr.flowarg.flowupdater.versions.neoforge

import fr.flowarg.flowupdater.versions.ModLoaderVersion
import fr.flowarg.flowupdater.versions.ModLoaderVersionBuilder

class NeoForgeVersionBuilder : ModLoaderVersionBuilder<NeoForgeVersionBuilder>() {
    fun withNeoForgeVersion(version: String) = apply { loaderVersion = version }

    override fun build(): ModLoaderVersion = object : ModLoaderVersion(loaderVersion, mods, fileDeleter) {
        override fun profile(minecraft: String, fetch: (String) -> ByteArray): Pair<String, String> {
            val url = "https://maven.neoforged.net/releases/net/neoforged/neoforge/$version/neoforge-$version-installer.jar"
            return "neoforge-$version.json" to versionJsonOfInstaller(fetch(url))
        }
    }
}
