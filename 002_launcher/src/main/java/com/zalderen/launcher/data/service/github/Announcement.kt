package com.zalderen.launcher.data.service.github

/**
 * id is the repository path, so a renamed file gets a new id.
 */
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val important: Boolean,
    val sortKey: String,
    /** Hash of the trimmed raw file content. */
    val hash: String,
)
