package com.zalderen.launcher.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.zalderen.launcher.core.ErrorHandler
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The VLC video engine: a shuffled playlist over one embedded player, audio driven by
 * desiredVolume (0 = muted). A failure at startup throws with a clear message.
 *
 * Advancing to the next clip runs on an executor so vlcj is never called from inside
 * a native event callback; volume re-application runs on its own scheduled executor.
 */
internal class VlcController(
    sources: List<String>,
    initialVolume: Int,
    initialMuted: Boolean,
    private val onFrame: (ImageBitmap) -> Unit,
) {
    /**
     * shuffled() returns a new list, so reshuffling never touches the caller's sources.
     */
    private val playlist = sources.shuffled().toMutableList()
    private var index = 0
    private val advance = Executors.newSingleThreadExecutor()
    private val audioExec = Executors.newSingleThreadScheduledExecutor()

    // vlcj render-callback plumbing. The native thread owns the frame bytes; the
    // output is a fresh ImageBitmap per frame handed to [onFrame].
    @Volatile
    private var width = 0

    @Volatile
    private var height = 0

    @Volatile
    private var released = false

    // One-shot diagnostics, written from vlcj's native callback threads, hence @Volatile.
    @Volatile
    private var loggedFirstFrame = false

    @Volatile
    private var loggedError = false

    @Volatile
    private var desiredVolume = if (initialMuted) 0 else initialVolume.coerceIn(0, 100)

    @Volatile
    private var loggedAudio = false

    private val factory: MediaPlayerFactory
    private val player: EmbeddedMediaPlayer

    private val bufferFormatCallback =
        object : BufferFormatCallback {
            override fun getBufferFormat(
                sourceWidth: Int,
                sourceHeight: Int,
            ): BufferFormat {
                // Stored for the display callback, which runs on a different native thread.
                width = sourceWidth
                height = sourceHeight
                ErrorHandler.log("video buffer format: ${sourceWidth}x$sourceHeight")
                return RV32BufferFormat(sourceWidth, sourceHeight)
            }

            override fun allocatedBuffers(buffers: Array<ByteBuffer>) {
                // Nothing to prepare.
            }
        }

    private val renderCallback =
        object : RenderCallback {
            override fun display(
                mediaPlayer: MediaPlayer,
                nativeBuffers: Array<ByteBuffer>,
                bufferFormat: BufferFormat,
            ) {
                // Read each @Volatile field once so the size check, the copy and the ImageInfo all
                // use the same dimensions even if the format callback changes them mid-frame.
                val w = width
                val h = height
                if (!loggedFirstFrame) {
                    loggedFirstFrame = true
                    ErrorHandler.log("video display fired: w=$w h=$h buffers=${nativeBuffers.size}")
                }
                if (w <= 0 || h <= 0 || nativeBuffers.isEmpty()) return
                try {
                    // RV32 = BGRA byte order == Skia BGRA_8888.
                    val src = nativeBuffers[0].duplicate().apply { rewind() }
                    // Sized from the last reported format, e.g. 1920x1080 gives 1920*1080*4 =
                    // 8,294,400 bytes; copying at most src.remaining() avoids a
                    // BufferUnderflowException when the native buffer is shorter, leaving the tail
                    // zero.
                    val bytes = ByteArray(w * h * 4)
                    src.get(bytes, 0, minOf(bytes.size, src.remaining()))
                    val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                    // Row stride is w * 4 because RV32 rows are packed with no padding.
                    onFrame(Image.makeRaster(info, bytes, w * 4).toComposeImageBitmap())
                } catch (t: Throwable) {
                    if (!loggedError) {
                        loggedError = true
                        ErrorHandler.log("video display render error", t)
                    }
                }
            }
        }

    init {
        // Must run before playlist[index] is read on the log line and in the first play().
        if (sources.isEmpty()) throw IllegalArgumentException("no video sources")
        if (!NativeVlc.available) {
            throw IllegalStateException("libVLC not found")
        }
        ErrorHandler.log("VlcController: starting ${playlist.size} source(s); first=${playlist[index]}")
        factory = MediaPlayerFactory()
        player = factory.mediaPlayers().newEmbeddedMediaPlayer()
        player.videoSurface().set(
            factory.videoSurfaces().newVideoSurface(bufferFormatCallback, renderCallback, true),
        )
        player.events().addMediaPlayerEventListener(
            object : MediaPlayerEventAdapter() {
                // Hand off to `advance`; don't call playNext() from the native event thread.
                override fun finished(mediaPlayer: MediaPlayer) {
                    if (!released) advance.submit { playNext() }
                }

                // Skip an unplayable file instead of stalling on it.
                override fun error(mediaPlayer: MediaPlayer) {
                    // getOrNull keeps this log line from throwing on the native event thread.
                    ErrorHandler.log("video error on ${playlist.getOrNull(index)} — skipping")
                    if (!released) advance.submit { playNext() }
                }

                // Audio output opens after playback starts and can ignore volume set before
                // that. Re-apply the desired audio level once playback is running.
                override fun playing(mediaPlayer: MediaPlayer) {
                    scheduleApplyVolume(0)
                }
            },
        )
        player.media().play(playlist[index])
    }

    private fun playNext() {
        if (released) return
        // With a single source the index stays 0 and the same clip plays again.
        if (playlist.size > 1) {
            index++
            if (index >= playlist.size) {
                // Remember the clip that just played; with three clips [A,B,C] ending on C, a
                // reshuffle to [C,A,B] is swapped to [B,A,C].
                val last = playlist.last()
                playlist.shuffle()
                if (playlist.first() == last) {
                    // Re-shuffling gave the same clip first — swap the edges apart so the
                    // same clip doesn't play twice in a row across the wrap.
                    java.util.Collections.swap(playlist, 0, playlist.size - 1)
                }
                index = 0
            }
        }
        // A failed play() is ignored so the advance executor keeps running.
        runCatching { player.media().play(playlist[index]) }
    }

    /**
     * Apply the desired audio level after a short delay, retrying (up to 20 times) while VLC
     * still reports no volume because its audio output isn't open yet.
     */
    private fun scheduleApplyVolume(attempt: Int) {
        // Attempts 0 through 20 mean at most 21 tries, 200 ms apart, roughly 4.2 s in total.
        if (released || attempt > 20) return
        audioExec.schedule({
            if (released) return@schedule
            // A thrown call maps to -1 and so counts as "not ready", the same as a negative
            // reported volume.
            val reported =
                runCatching {
                    player.audio().setVolume(desiredVolume)
                    player.audio().volume()
                }.getOrDefault(-1)
            // Zero counts as ready, since muted playback reports 0.
            if (reported >= 0) {
                if (!loggedAudio) {
                    loggedAudio = true
                    ErrorHandler.log("video audio ready (attempt $attempt): volume=$reported")
                }
            } else {
                scheduleApplyVolume(attempt + 1)
            }
        }, 200, TimeUnit.MILLISECONDS)
    }

    /**
     * Set the audio level for this video: [volume] 0..100, [muted] forces 0.
     * Failures from the player are ignored.
     */
    fun applyAudio(
        volume: Int,
        muted: Boolean,
    ) {
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
        desiredVolume = if (muted) 0 else volume.coerceIn(0, 100)
        runCatching { player.audio().setVolume(desiredVolume) }
    }

    /** Stops the executors and the player and frees the VLC resources, ignoring failures. */
    fun release() {
        // Set first so event handlers stop submitting work and tasks already queued return early.
        released = true
        runCatching { advance.shutdownNow() }
        runCatching { audioExec.shutdownNow() }
        runCatching {
            // The player came from the factory, so it is released before the factory.
            player.controls().stop()
            player.release()
            factory.release()
        }
    }
}
