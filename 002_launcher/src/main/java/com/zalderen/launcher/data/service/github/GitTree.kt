package com.zalderen.launcher.data.service.github

import kotlinx.serialization.Serializable

/** A GitHub git tree as the recursive trees API returns it. */
@Serializable
data class GitTree(
    val tree: List<GitTreeEntry> = emptyList(),
    val truncated: Boolean = false,
)

/** One entry of a [GitTree]; trees have no size. */
@Serializable
data class GitTreeEntry(
    val path: String? = null,
    val sha: String,
    val type: String,
    val size: Long? = null,
)
