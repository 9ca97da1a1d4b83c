/*
 * Builds the app backdrop as a stack of layers inside one Box: a base picture, an optional video,
 * a dark gradient and then the caller's content. The base is a classpath image decoded once with
 * Skia; if it cannot be loaded, a scene is drawn on a Canvas instead. The video layer is removed
 * for the current source list once its failure callback fires. The draw order puts later layers
 * above earlier ones.
 */
package com.zalderen.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zalderen.launcher.core.Branding
import java.util.Random

/**
 * Backdrop shared by the whole app: the bundled background image (or a drawn fallback
 * scene when it is missing), an optional video layer on top, and a dark corner gradient
 * overlay beneath the content.
 */
@Composable
fun LauncherBackground(
    videoSources: List<String>,
    volume: Int,
    muted: Boolean,
    playVideo: Boolean = true,
    videoAlpha: Float = 1f,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Keyed on videoSources, so passing a new source list clears an earlier failure and lets the
    // video try again.
    var videoFailed by remember(videoSources) { mutableStateOf(false) }
    // Loaded only once while this composable stays in the composition; a null result selects the
    // drawn Canvas fallback below.
    val background = remember { loadOptionalImage("/background.png") }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (background != null) {
            Image(
                bitmap = background,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Canvas(Modifier.matchParentSize()) { drawCobblemonScene() }
        }
        // The video is shown only when it is enabled, has at least one source and has not reported
        // a failure.
        if (playVideo && videoSources.isNotEmpty() && !videoFailed) {
            VideoBackground(videoSources, volume, muted, Modifier.matchParentSize().alpha(videoAlpha)) { videoFailed = true }
        }
        // Infinite offsets resolve to the box bounds, so the gradient runs from the bottom-left
        // corner (darkest) to transparent at the top-right.
        Box(
            Modifier.matchParentSize().background(
                Brush.linearGradient(
                    colors = listOf(Color(0xCC0B0F0D), Color(0x660B0F0D), Color.Transparent),
                    start = Offset(0f, Float.POSITIVE_INFINITY),
                    end = Offset(Float.POSITIVE_INFINITY, 0f),
                ),
            ),
        )

        // Drawn last so the content sits above the gradient overlay.
        content()
    }
}

private fun DrawScope.drawCobblemonScene() {
    // Base sky/ground gradient.
    drawRect(Brush.verticalGradient(
        0f to Color(0xFF16271B), 0.5f to Color(0xFF0E1712), 1f to Color(0xFF070A08),
    ))
    // Deterministic speckles (fixed seed, so every redraw looks the same).
    val rnd = Random(1121)
    repeat(70) {
        val x = rnd.nextFloat() * size.width
        val y = rnd.nextFloat() * size.height
        // Each speckle side is between 4 and 16 px, and its alpha is between 0.04 and 0.10.
        val s = 4f + rnd.nextFloat() * 12f
        drawRect(Color(0xFF4CAF50).copy(alpha = 0.04f + rnd.nextFloat() * 0.06f),
            topLeft = Offset(x, y), size = Size(s, s))
    }
    // Faint emblem watermark — a Poké Ball in tonal line art, low opacity.
    val cx = size.width * 0.5f
    val cy = size.height * 0.4f
    // Radius is 30% of the shorter side. On a 1000×600 canvas this gives r=180, a 9 px ring stroke
    // and a 360×9 band centred on cy=240.
    val r = minOf(size.width, size.height) * 0.30f
    val ink = Color.White.copy(alpha = 0.05f)
    drawCircle(ink, radius = r, center = Offset(cx, cy), style = Stroke(width = r * 0.05f))
    drawRect(ink, topLeft = Offset(cx - r, cy - r * 0.025f), size = Size(r * 2f, r * 0.05f))
    drawCircle(ink, radius = r * 0.18f, center = Offset(cx, cy), style = Stroke(width = r * 0.05f))
    drawCircle(ink, radius = r * 0.07f, center = Offset(cx, cy))
}

private fun loadOptionalImage(resourcePath: String): ImageBitmap? =
    runCatching {
        // A missing resource yields null from the safe call, and a decode error is caught by
        // runCatching, so both cases return null.
        Branding::class.java.getResourceAsStream(resourcePath)?.use { stream ->
            org.jetbrains.skia.Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap()
        }
    }.getOrNull()
