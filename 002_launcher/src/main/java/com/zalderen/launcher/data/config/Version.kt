/*
 * Describes a serializable game version with optional loader versions, and derives the mod loader
 * from whichever loader field is non-null.
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

@Serializable
data class Version(
    val minecraft: String,
    val fabric: String? = null,
    val forge: String? = null,
    val neoforge: String? = null,
    val quilt: String? = null
) {
    val modLoader: ModLoader
        get() = when {
            // Checks run in this order, so setting both fabric and forge gives FABRIC, and all
            // null gives VANILLA.
            fabric != null -> ModLoader.FABRIC
            forge != null -> ModLoader.FORGE
            neoforge != null -> ModLoader.NEOFORGE
            quilt != null -> ModLoader.QUILT
            else -> ModLoader.VANILLA
        }
}
