// Stand-in for FlowUpdater (served by no registry reached here): deletes unlisted jars in mods/.
package fr.flowarg.flowupdater.utils

class ModFileDeleter(val useFileDeleter: Boolean, vararg val modsToIgnore: String)
