// Stand-in for FlowUpdater (served by no registry reached here): the Minecraft version to install.
package fr.flowarg.flowupdater.versions

class VanillaVersion(val name: String) {
    class VanillaVersionBuilder {
        private var name = ""
        fun withName(name: String) = apply { this.name = name }
        fun build() = VanillaVersion(name)
    }
}
