/*
 * Entry point of the launcher UI: it installs the error handler, loads the locally stored config,
 * and opens one window whose App composable switches between the boot, login and home screens. App
 * keeps the current screen and the media taken from the external config after boot. It also keeps
 * the video volume and mute state, which start from the internal config and are written back to it
 * whenever Home changes them. The background video plays behind every screen but stops while Home
 * reports the game as running.
 */
package com.zalderen.launcher

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.config.Media
import com.zalderen.launcher.ui.components.LauncherBackground
import com.zalderen.launcher.ui.screen.BootScreen
import com.zalderen.launcher.ui.screen.HomeScreen
import com.zalderen.launcher.ui.screen.LoginScreen

fun main() {
    ErrorHandler.install()
    // App reads its volume and mute defaults from internalConfig, so the config has to be loaded
    // before the window is built.
    ConfigManager.loadInternalConfig()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = Paths.APP_NAME,
            state = rememberWindowState(width = 1200.dp, height = 760.dp),
        ) {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF66BB6A), onPrimary = Color(0xFF08230B))) {
                App()
            }
        }
    }
}

/** Holds the current [Screen] and draws every screen over the shared background. */
@Composable
fun App() {
    // Starts at Boot, and only BootScreen's callback moves it on.
    var screen by remember { mutableStateOf(Screen.Boot) }
    // Stays an empty Media until boot finishes, so no video sources exist before the external
    // config is loaded.
    var media by remember { mutableStateOf(Media()) }
    var volume by remember { mutableIntStateOf(ConfigManager.internalConfig.videoVolume) }
    var muted by remember { mutableStateOf(ConfigManager.internalConfig.videoMuted) }
    var gameRunning by remember { mutableStateOf(false) }

    // The single background video comes first, then the list; listOfNotNull drops a missing single
    // one. For example, no single video and two listed ones gives just those two.
    LauncherBackground(
        videoSources = listOfNotNull(media.backgroundVideo) + media.backgroundVideos,
        volume = volume,
        muted = muted,
        playVideo = !gameRunning,
        modifier = Modifier.fillMaxSize(),
    ) {
        Surface(Modifier.fillMaxSize(), color = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) {
            when (screen) {
                Screen.Boot -> BootScreen { next ->
                    media = ConfigManager.externalConfig.media
                    screen = next
                }
                Screen.Login -> LoginScreen(onLoggedIn = { screen = Screen.Home })
                // Home reports audio changes through these callbacks; App keeps them in state for
                // the background and stores them in the internal config for the next start.
                Screen.Home -> HomeScreen(
                    volume = volume,
                    muted = muted,
                    onVolumeChange = { v ->
                        volume = v
                        ConfigManager.updateInternal { it.copy(videoVolume = v) }
                    },
                    onMutedChange = { m ->
                        muted = m
                        ConfigManager.updateInternal { it.copy(videoMuted = m) }
                    },
                    onGameRunning = { gameRunning = it },
                    onLogout = { screen = Screen.Login },
                )
            }
        }
    }
}
