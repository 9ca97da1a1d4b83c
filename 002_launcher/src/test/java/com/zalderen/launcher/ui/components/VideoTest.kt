/*
 * Tests the video background. VlcController decodes the clip the stub server produces and passes
 * frames to its callback. VideoBackground, rendered in an offscreen scene, reports an error when
 * it has no sources.
 */
package com.zalderen.launcher.ui.components

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.ImageBitmap
import com.zalderen.launcher.exampleRepo
import com.zalderen.launcher.stubsUp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VideoTest {
    @Test
    fun `libVLC plays the placeholder clip and hands over frames`() {
        stubsUp() // makes the clip
        val clip = exampleRepo.resolve("releases/media/background.y4m").toString()
        val frames = CountDownLatch(1)
        var frame: ImageBitmap? = null
        // The callback keeps the latest frame and releases the latch on the first one.
        val controller = VlcController(listOf(clip), 40, initialMuted = true) { frame = it; frames.countDown() }
        try {
            assertTrue(frames.await(20, TimeUnit.SECONDS), "no frame from libVLC")
            // Frames arrive at the clip's 64 by 36 size, and applyAudio is then called on a
            // playing controller.
            assertEquals(64 to 36, frame!!.width to frame!!.height)
            controller.applyAudio(80, muted = false)
        } finally {
            // release runs even when an assertion fails, so libVLC playback does not outlive the
            // test.
            controller.release()
        }
    }

    @Test
    fun `with no sources the video reports an error`() {
        val failed = CountDownLatch(1)
        val scene = ImageComposeScene(64, 36) { VideoBackground(emptyList(), 50, false) { failed.countDown() } }
        try {
            val until = System.currentTimeMillis() + 10_000
            // Rendering again every 50 ms for up to ten seconds gives the composable time to run
            // its effects and call the error callback.
            while (failed.count > 0 && System.currentTimeMillis() < until) {
                scene.render()
                Thread.sleep(50)
            }
            assertEquals(0, failed.count)
        } finally {
            scene.close()
        }
    }
}
