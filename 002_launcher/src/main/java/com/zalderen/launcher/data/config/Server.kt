/*
 * Serializable host and port pair; port is 25565 when omitted from input.
 */
package com.zalderen.launcher.data.config

import kotlinx.serialization.Serializable

@Serializable
data class Server(
    val host: String,
    val port: Int = 25565
)
