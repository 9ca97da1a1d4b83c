/*
 * Plays the background video. URL sources are first downloaded into the media folder, a
 * VlcController is started on them off the UI thread, and each frame it delivers is drawn. The
 * controller lives as long as the sources key of the first effect, and a second effect pushes
 * volume and mute to whichever controller is current. cachedMedia runs one download at a time and
 * writes through a .part file, so a half-written video is never picked up from the cache.
 */
package com.zalderen.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val mediaHttp = OkHttpClient()

/**
 * Plays [sources] through a [VlcController] while shown and draws its frames. Volume and mute
 * changes apply live; [onError] is called when the video cannot start.
 */
@Composable
fun VideoBackground(
    sources: List<String>,
    volume: Int,
    muted: Boolean,
    modifier: Modifier = Modifier,
    onError: () -> Unit,
) {
    // The frame callback writes here, and each new bitmap recomposes the Image below.
    var frame by remember { mutableStateOf<ImageBitmap?>(null) }
    // Kept as state so the audio effect below reruns when a controller appears or goes away.
    var controller by remember { mutableStateOf<VlcController?>(null) }
    // Keyed on sources only: volume and muted are read once at start, and later changes reach the
    // controller through applyAudio.
    LaunchedEffect(sources) {
        // Set inside the IO block, so a controller made just as the effect is cancelled is released too.
        var started: VlcController? = null
        try {
            withContext(Dispatchers.IO) {
                started = VlcController(sources.map(::cachedMedia), volume, muted) { frame = it }
            }
            controller = started
            // Keeps the controller alive until the sources change or the composable leaves.
            awaitCancellation()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a normal teardown is not reported through onError.
            throw e
        } catch (t: Throwable) {
            ErrorHandler.log("Background video could not start", t)
            onError()
        } finally {
            // Cleared first, so the audio effect stops targeting a controller that is being
            // released.
            controller = null
            started?.release()
        }
    }
    LaunchedEffect(controller, volume, muted) { controller?.applyAudio(volume, muted) }
    frame?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
}

/**
 * A source given as a URL is downloaded once into [Paths.mediaDir] and played from there. One call
 * at a time, so a video started while a cancelled one still downloads waits for that file.
 */
@Synchronized
private fun cachedMedia(source: String): String {
    // Anything that is not an http or https URL, such as a local path, is passed through
    // unchanged.
    if (!source.startsWith("http://") && !source.startsWith("https://")) return source
    val target = Paths.mediaDir.resolve(source.substringAfterLast('/').substringBefore('?'))
    // A file already present is played as it is, with no request made.
    if (!Files.isRegularFile(target)) {
        mediaHttp.newCall(Request.Builder().url(source).header("User-Agent", "ZaldeRen-Launcher").build())
            .execute().use { resp ->
                if (!resp.isSuccessful) error("Download $source failed: HTTP ${resp.code}")
                // Writing to .part and then moving means an interrupted download never leaves a
                // file at the target, so the next call fetches it again.
                val tmp = target.resolveSibling(target.fileName.toString() + ".part")
                resp.body.byteStream().use { Files.copy(it, tmp, StandardCopyOption.REPLACE_EXISTING) }
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
    }
    return target.toAbsolutePath().toString()
}
