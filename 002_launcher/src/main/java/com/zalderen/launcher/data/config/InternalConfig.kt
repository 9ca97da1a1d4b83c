package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

/**
 * Internal config used for auth, mod overrides, video volume, etc.
 */
@Serializable
data class InternalConfig(
    val authSession: String = "",
    val disabledMods: Set<String> = emptySet(),
    val maxMemoryMb: Int = 0,
    val lastSyncedFingerprint: String = "",
    val launcherLastModified: Long = 0L,
    val autoApplyUpdates: Boolean = true,
    val videoVolume: Int = 70,
    val videoMuted: Boolean = false,
    val notesPanelExpanded: Boolean = true,
    val dismissedAnnouncementHashes: Set<String> = emptySet(),
)
