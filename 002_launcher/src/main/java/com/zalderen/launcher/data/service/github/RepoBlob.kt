/*
 * Carries one repository blob's path, sha and size as immutable values.
 */
package com.zalderen.launcher.data.service.github

data class RepoBlob(
    val path: String,
    val sha: String,
    val size: Long
)
