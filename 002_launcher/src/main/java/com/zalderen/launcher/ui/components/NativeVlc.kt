/*
 * Checks once, lazily on first read, whether libVLC can be loaded and exposes the answer as
 * available. An existing folder passed as ga.libvlcDir is added to JNA's search path before vlcj's
 * discovery runs. Any failure is logged and yields false instead of throwing.
 */
package com.zalderen.launcher.ui.components

import com.sun.jna.NativeLibrary
import com.zalderen.launcher.core.ErrorHandler
import java.io.File
import uk.co.caprica.vlcj.binding.lib.LibVlc
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * Finds libVLC once: first in the folder the bootstrap hands over as `-Dga.libvlcDir`, then where
 * vlcj's native discovery looks.
 */
internal object NativeVlc {
    val available: Boolean by lazy {
        runCatching {
            System.getProperty("ga.libvlcDir")?.takeIf { File(it).isDirectory }?.let {
                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), it)
            }
            NativeDiscovery().discover()
            // The version query forces the library to load, so if loading fails, control ends in
            // the getOrElse branch.
            ErrorHandler.log("libVLC ${LibVlc.libvlc_get_version()} found")
            true
        }.getOrElse {
            ErrorHandler.log("libVLC not found — no background video", it)
            false
        }
    }
}
