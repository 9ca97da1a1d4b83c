/*
 * Holds four unvalidated strings describing one file entry, serializable through
 * kotlinx.serialization.
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

@Serializable
data class ExternalFile(
    val name: String,
    val url: String,
    val sha1: String,
    val path: String
)
