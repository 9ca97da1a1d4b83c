package com.zalderen.launcher.data.service.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A GitHub release. */
@Serializable
data class GhRelease(
    val id: Long,
    val name: String? = null,
    @SerialName("tag_name") val tagName: String,
    @SerialName("published_at") val publishedAt: String,
    val prerelease: Boolean = false,
    val draft: Boolean = false,
    val assets: List<GhAsset> = emptyList(),
)
