/*
 * Shows a remote image: it is fetched on the IO dispatcher with a shared HTTP client, decoded with
 * Skia and drawn once ready. Before that, and after any failure, nothing is drawn; errors are
 * logged, not thrown.
 */
package com.zalderen.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zalderen.launcher.core.ErrorHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client is shared by every image, so connections and threads are reused across loads.
 */
private val imageHttp = OkHttpClient()

/** An image loaded over HTTP off the UI thread; nothing is shown when it cannot be loaded. */
@Composable
fun NetworkImage(url: String, contentDescription: String?, modifier: Modifier = Modifier) {
    // Keyed on url, so a different url starts a fresh load.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                imageHttp.newCall(Request.Builder().url(url).header("User-Agent", "ZaldeRen-Launcher").build())
                    .execute().use { resp ->
                        if (!resp.isSuccessful) error("HTTP ${resp.code}")
                        org.jetbrains.skia.Image.makeFromEncoded(resp.body.bytes()).toComposeImageBitmap()
                    }
            }.onFailure { ErrorHandler.log("Image $url could not be loaded", it) }.getOrNull()
        }
    }
    bitmap?.let { Image(it, contentDescription, modifier, contentScale = ContentScale.Fit) }
}
