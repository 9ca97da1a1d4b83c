// Stand-in for FlowUpdater (served by no registry reached here): Quilt from its meta server.
package fr.flowarg.flowupdater.versions.quilt

import fr.flowarg.flowupdater.versions.ModLoaderVersion
import fr.flowarg.flowupdater.versions.ModLoaderVersionBuilder

class QuiltVersionBuilder : ModLoaderVersionBuilder<QuiltVersionBuilder>() {
    fun withQuiltVersion(version: String) = apply { loaderVersion = version }

    override fun build(): ModLoaderVersion = object : ModLoaderVersion(loaderVersion, mods, fileDeleter) {
        override fun profile(minecraft: String, fetch: (String) -> ByteArray) =
            "quilt-loader-$version-$minecraft.json" to
                fetch("https://meta.quiltmc.org/v3/versions/loader/$minecraft/$version/profile/json").decodeToString()
    }
}
