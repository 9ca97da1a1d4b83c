/*
 * Runs the boot step. boot() fetches the manifest through GitHubService into the external config,
 * optionally runs the launcher update check, and chooses Home or Login by whether a saved session
 * resumes. BootScreen runs boot once per attempt and shows a spinner meanwhile. On failure it
 * shows an error with a retry button that bumps attempt and so restarts the effect. Only a
 * manifest failure stops boot; an update-check failure is logged and boot continues.
 */
package com.zalderen.launcher.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalderen.launcher.Screen
import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.service.AuthService
import com.zalderen.launcher.data.service.github.GitHubService
import com.zalderen.launcher.data.service.github.LauncherFetcher

/**
 * Loads the manifest, checks for a launcher update and resumes the saved session. Returns the
 * screen to go on to; throws when the manifest cannot be fetched or parsed.
 */
suspend fun boot(): Screen {
    val github = GitHubService("example-org/example-repo")
    // Everything after this reads externalConfig, so a fetch or parse failure here propagates and
    // fails the whole boot.
    ConfigManager.loadExternalConfig(github.fetchManifestJson())
    // The update check is skipped when automatic updates are turned off in the internal config.
    if (ConfigManager.internalConfig.autoApplyUpdates) {
        runCatching { LauncherFetcher(github).updateIfNeeded() }
            .onFailure { ErrorHandler.log("Launcher update check failed — continuing", it) }
    }
    return if (AuthService.tryResumeSession()) Screen.Home else Screen.Login
}

@Composable
fun BootScreen(onDone: (Screen) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    // The retry button only appears after a failed run, so a new attempt never overlaps one still
    // running.
    LaunchedEffect(attempt) {
        // Reset so the spinner shows again during a retry.
        failed = false
        val next = runCatching { boot() }
            .onFailure { ErrorHandler.log("Boot failed: manifest not loaded", it) }
            .getOrNull()
        // onDone hands the next screen to App, which then leaves Boot.
        if (next != null) onDone(next) else failed = true
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!failed) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text("Loading…", style = MaterialTheme.typography.titleMedium)
        } else {
            Text("The server manifest could not be loaded.", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { attempt++ }) { Text("Try again") }
        }
    }
}
