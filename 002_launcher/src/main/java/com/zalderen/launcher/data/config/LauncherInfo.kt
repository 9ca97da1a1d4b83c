/*
 * Serializable launcher release settings; any field missing from input takes its default.
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

@Serializable
data class LauncherInfo(
    val releaseTag: String = "launcher-latest",
    val assetName: String = "launcher.jar",
)
