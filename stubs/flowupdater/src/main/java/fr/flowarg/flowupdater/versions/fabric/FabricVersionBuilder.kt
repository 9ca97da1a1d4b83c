// Stand-in for FlowUpdater (served by no registry reached here): Fabric from its meta server.
package fr.flowarg.flowupdater.versions.fabric

import fr.flowarg.flowupdater.versions.ModLoaderVersion
import fr.flowarg.flowupdater.versions.ModLoaderVersionBuilder

class FabricVersionBuilder : ModLoaderVersionBuilder<FabricVersionBuilder>() {
    fun withFabricVersion(version: String) = apply { loaderVersion = version }

    override fun build(): ModLoaderVersion = object : ModLoaderVersion(loaderVersion, mods, fileDeleter) {
        override fun profile(minecraft: String, fetch: (String) -> ByteArray) =
            "fabric-loader-$version-$minecraft.json" to
                fetch("https://meta.fabricmc.net/v2/versions/loader/$minecraft/$version/profile/json").decodeToString()
    }
}
