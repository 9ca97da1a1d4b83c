// Stand-in for FlowUpdater (served by no registry reached here): options of an update.
package fr.flowarg.flowupdater.utils

/** [versionChecker]: files already present are checked against their SHA-1 before being kept. */
class UpdaterOptions(val versionChecker: Boolean) {
    class UpdaterOptionsBuilder {
        private var versionChecker = true
        fun withVersionChecker(versionChecker: Boolean) = apply { this.versionChecker = versionChecker }
        fun build() = UpdaterOptions(versionChecker)
    }
}
