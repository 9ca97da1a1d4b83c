package com.zalderen.launcher.data.service.github

import kotlinx.serialization.Serializable

/** A GitHub git blob: its content and the encoding of that content. */
@Serializable
data class GitBlob(
    val content: String = "",
    val encoding: String = "",
)
