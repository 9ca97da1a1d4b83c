/*
 * Describes one release asset decoded from JSON, mapping the snake_case keys browser_download_url
 * and updated_at onto camelCase properties.
 */
package com.zalderen.launcher.data.service.github

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the six keys is missing.
 */
@Serializable
data class GhAsset(
    val id: Long,
    val name: String,
    val size: Long,
    @SerialName("browser_download_url")
    val browserDownloadUrl: String,
    @SerialName("updated_at")
    val updatedAt: String,
)
