package com.zalderen.bootstrap

/**
 * Anchor class for loading the bootstrap's bundled resources (`/META-INF/MANIFEST.MF`,
 * `/launcher.jar`).
 */
object Bootstrap
