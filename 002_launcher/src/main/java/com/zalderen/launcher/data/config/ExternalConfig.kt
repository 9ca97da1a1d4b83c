/*
 * Models the externally supplied launcher configuration as a data tree that kotlinx.serialization
 * can read and write.
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

/**
 * Only server and version are required; omitted sections decode to empty lists, maps or default
 * objects.
 */
@Serializable
data class ExternalConfig(
    val server: Server,
    val version: Version,
    val launcher: LauncherInfo = LauncherInfo(),
    val mods: List<Mod> = emptyList(),
    val optionalMods: List<Mod> = emptyList(),
    val extraFiles: List<ExternalFile> = emptyList(),
    val links: Map<String, String> = emptyMap(),
    val media: Media = Media(),
)
