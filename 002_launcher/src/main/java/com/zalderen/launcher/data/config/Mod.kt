/*
 * Serializable record of a mod; if fileName is omitted it takes name's value, and category becomes
 * "Core".
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

@Serializable
data class Mod(
    val name: String,
    val url: String,
    val sha1: String,
    val fileName: String = name,
    val category: String = "Core"
)
