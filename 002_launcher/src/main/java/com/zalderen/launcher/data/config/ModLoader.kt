/*
 * Enum of five loader kinds, declared in order starting with VANILLA.
 */
package com.zalderen.launcher.data.config

enum class ModLoader {
    VANILLA, FABRIC, FORGE, NEOFORGE, QUILT
}
