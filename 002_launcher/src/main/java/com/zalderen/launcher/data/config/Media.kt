/*
 * Serializable background video settings; missing fields decode as null or an empty list.
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

@Serializable
data class Media(
    val backgroundVideo: String? = null,
    val backgroundVideos: List<String> = emptyList(),
)
