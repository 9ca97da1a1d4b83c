/*
 * Main screen after login: it loads page markdown and announcements from the content repo and
 * shows link buttons, announcements, optional mod switches, tabbed pages and a collapsible
 * patch-notes panel. A bottom bar updates and starts the game. Play and verify run in the screen's
 * coroutine scope through GameManager and feed status and progress into local state. Play also
 * reports the running state up to App so the background video pauses. Dismissed announcements,
 * disabled mods and the notes panel state are saved to the internal config at once, and busy,
 * gameRunning and verifyBusy together gate the game actions.
 */
package com.zalderen.launcher.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalderen.launcher.core.Branding
import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.game.GameManager
import com.zalderen.launcher.data.service.AuthService
import com.zalderen.launcher.data.service.github.Announcement
import com.zalderen.launcher.data.service.github.GitHubService
import com.zalderen.launcher.data.service.github.fetchAnnouncements
import com.zalderen.launcher.ui.components.MarkdownText
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What Home shows from the content repo: each page's markdown (null when missing), and the announcements. */
internal class News(val pages: Map<String, String?>, val announcements: List<Announcement>)

/** Reads the four pages and the announcements not dismissed, newest first. */
internal suspend fun loadNews(): News {
    /**
     * Each page is fetched on its own, so one missing page maps to null and is shown as
     * unavailable while the others still load.
     */
    val content = GitHubService(Branding.CONTENT_REPO)
    val pages = listOf(Branding.PATCH_NOTES_FILE, Branding.DOCS_FILE, Branding.RULES_FILE, Branding.PATREON_FILE)
        .associateWith { content.fetchRawTextOrNull(it) }
    /**
     * Filtering on stored hashes keeps a dismissed announcement hidden across restarts.
     */
    val dismissed = ConfigManager.internalConfig.dismissedAnnouncementHashes
    return News(pages, content.fetchAnnouncements().filter { it.hash !in dismissed })
}

/** The link buttons: Discord and Patreon fall back to Branding's defaults, the website shows only when given. */
internal fun homeLinks(links: Map<String, String>): List<Pair<String, String>> = listOfNotNull(
    "Discord" to (links[Branding.DISCORD_LINK_KEY] ?: Branding.DEFAULT_DISCORD_INVITE),
    links[Branding.WEBSITE_LINK_KEY]?.let { "Website" to it },
    "Patreon" to (links[Branding.PATREON_LINK_KEY] ?: Branding.DEFAULT_PATREON_URL),
)

/**
 * Does nothing when the desktop has no browse action; a bad URL or a browse failure is logged,
 * never thrown.
 */
private fun openInBrowser(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }.onFailure { ErrorHandler.log("Could not open $url", it) }
}

private val PanelColor = Color(0xD9101814)
private val ImportantColor = Color(0xFF6D4C00)

@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.background(PanelColor, RoundedCornerShape(16.dp)).padding(16.dp)) { content() }
}

/**
 * Handles three states: news not yet loaded, the chosen page missing or null, or its markdown. The
 * branch above rules out a missing or null entry before getValue and the non-null assertion.
 */
@Composable
private fun Page(news: News?, file: String) {
    when {
        news == null -> Text("Loading…")
        news.pages[file] == null -> Text("This page is not available right now.")
        else -> MarkdownText(news.pages.getValue(file)!!)
    }
}

@Composable
fun HomeScreen(
    volume: Int,
    muted: Boolean,
    onVolumeChange: (Int) -> Unit,
    onMutedChange: (Boolean) -> Unit,
    onGameRunning: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    // Coroutines started by play and verify are cancelled when Home leaves composition.
    val scope = rememberCoroutineScope()
    var news by remember { mutableStateOf<News?>(null) }
    var notesExpanded by remember { mutableStateOf(ConfigManager.internalConfig.notesPanelExpanded) }
    // The Docs tab is selected first; patch notes have their own panel and are not among the tabs.
    var page by remember { mutableStateOf(Branding.DOCS_FILE) }
    var status by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // A negative value means unknown, and the bar below stays indeterminate until GameManager
    // reports a progress value.
    var progress by remember { mutableFloatStateOf(-1f) }
    var busy by remember { mutableStateOf(false) }
    // Drives the Play button here; App learns the same state through onGameRunning.
    var gameRunning by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var verifyBusy by remember { mutableStateOf(false) }
    var verifyStatus by remember { mutableStateOf<String?>(null) }
    // Mirrors the stored set so the switches recompose after a change.
    var disabledMods by remember { mutableStateOf(ConfigManager.internalConfig.disabledMods) }
    // The Unit key makes this run once while Home stays composed, so pages are not fetched again
    // on recomposition.
    LaunchedEffect(Unit) { news = loadNews() }

    // busy is set before the launch and checked, so a second click before the next frame starts nothing.
    fun play() {
        if (busy) return
        busy = true
        scope.launch {
            failure = null
            try {
                // The callbacks write into this screen's state, so GameManager's reports show in
                // the bottom bar.
                val manager = GameManager(onStatus = { status = it }, onProgress = { progress = it })
                // The game is only launched when the update completes without throwing.
                manager.updateGame()
                status = "Starting Minecraft…"
                val process = manager.launchGame()
                gameRunning = true
                onGameRunning(true)
                // busy clears once the process exists, hiding the progress bar, while gameRunning
                // keeps Play disabled until the process ends.
                busy = false
                status = "Minecraft is running"
                // Waiting on the IO dispatcher keeps the UI responsive. Exit 0 gives the plain
                // message, while exit 1 gives "closed with exit code 1".
                val code = withContext(Dispatchers.IO) { process.waitFor() }
                status = if (code == 0) "Minecraft closed" else "Minecraft closed with exit code $code"
            } catch (t: Throwable) {
                ErrorHandler.log("Play failed", t)
                // A failure in either the update or the launch replaces the status line in red
                // until the next play clears it.
                failure = "Play failed: ${t.message ?: t::class.simpleName}"
            } finally {
                busy = false
                gameRunning = false
                onGameRunning(false)
            }
        }
    }

    // Runs a deep update and reports counts into the settings dialog instead of the bottom bar.
    // The dialog is handed verifyBusy combined with busy and gameRunning.
    fun verify() = scope.launch {
        verifyBusy = true
        verifyStatus = try {
            // Example: 120 files checked, 3 outdated, 2 repo downloads and 1 removal give "Checked
            // 120 files, repaired 3, repo files changed 3."
            val outcome = GameManager(onStatus = { verifyStatus = it }).updateGame(deep = true)
            "Checked ${outcome.filesChecked} files, repaired ${outcome.outdated}, " +
                "repo files changed ${outcome.repoDownloaded + outcome.repoRemoved}."
        } catch (t: Throwable) {
            ErrorHandler.log("Verify files failed", t)
            "Verify failed: ${t.message ?: t::class.simpleName}"
        }
        // Reset after either outcome, because the try above is an expression whose result becomes
        // the status.
        verifyBusy = false
    }

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(Paths.APP_NAME, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Links come from the external config, with defaults filled in by homeLinks.
            homeLinks(ConfigManager.externalConfig.links).forEach { (label, url) ->
                TextButton(onClick = { openInBrowser(url) }) { Text(label) }
            }
            Spacer(Modifier.width(12.dp))
            // Shows empty text when no username is known.
            Text(AuthService.mcUsername() ?: "", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            OutlinedButton(onClick = { showSettings = true }) { Text("Settings") }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                // Nothing is shown here until news has loaded.
                news?.announcements?.forEach { announcement ->
                    Column(
                        Modifier.fillMaxWidth().padding(bottom = 12.dp)
                            .background(if (announcement.important) ImportantColor else PanelColor, RoundedCornerShape(16.dp))
                            .padding(16.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (announcement.important) Text("IMPORTANT  ", color = Color(0xFFFFD54F), fontWeight = FontWeight.Bold)
                            Text(announcement.title, Modifier.weight(1f), fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium)
                            TextButton(onClick = {
                                ConfigManager.updateInternal {
                                    it.copy(dismissedAnnouncementHashes = it.dismissedAnnouncementHashes + announcement.hash)
                                }
                                news = news?.let { News(it.pages, it.announcements - announcement) }
                            }) { Text("Dismiss") }
                        }
                        MarkdownText(announcement.body)
                    }
                }
                val optionalMods = ConfigManager.externalConfig.optionalMods
                // Shown only when the manifest lists optional mods, grouped by category in order
                // of first appearance.
                if (optionalMods.isNotEmpty()) Panel(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                    Column {
                        Text("Optional mods", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        optionalMods.groupBy { it.category }.forEach { (category, mods) ->
                            Text(category, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                            mods.forEach { mod ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(mod.name, Modifier.weight(1f))
                                    // A switch is on when the mod's name is not in the disabled
                                    // set; names are the key, so two mods sharing a name switch
                                    // together.
                                    Switch(checked = mod.name !in disabledMods, onCheckedChange = { on ->
                                        ConfigManager.updateInternal {
                                            it.copy(disabledMods = if (on) it.disabledMods - mod.name else it.disabledMods + mod.name)
                                        }
                                        disabledMods = ConfigManager.internalConfig.disabledMods
                                    })
                                }
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected tab is drawn as a filled button whose click does nothing.
                    listOf(Branding.DOCS_FILE to "Docs", Branding.RULES_FILE to "Rules", Branding.PATREON_FILE to "Patreon")
                        .forEach { (file, label) ->
                            if (page == file) Button(onClick = {}) { Text(label) }
                            else OutlinedButton(onClick = { page = file }) { Text(label) }
                        }
                }
                Spacer(Modifier.height(12.dp))
                Panel(Modifier.fillMaxWidth()) { Page(news, page) }
            }
            Spacer(Modifier.width(16.dp))
            // The panel is 400 dp wide when expanded and 220 dp when collapsed.
            Panel(Modifier.width(if (notesExpanded) 400.dp else 220.dp)) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            notesExpanded = !notesExpanded
                            // Saved at once, so the panel opens the same way on the next start.
                            ConfigManager.updateInternal { it.copy(notesPanelExpanded = notesExpanded) }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Patch notes", Modifier.weight(1f), fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium)
                        Text(if (notesExpanded) "▲ Hide" else "▼ Show", color = MaterialTheme.colorScheme.primary)
                    }
                    if (notesExpanded) {
                        Spacer(Modifier.height(8.dp))
                        Page(news, Branding.PATCH_NOTES_FILE)
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Panel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // While failure is set it hides the status line; play clears it at its next
                    // start.
                    val line = failure ?: status
                    if (line != null) Text(line, color = if (failure != null) MaterialTheme.colorScheme.error else Color.Unspecified)
                    if (busy) {
                        Spacer(Modifier.height(8.dp))
                        // Stays indeterminate until a non-negative progress value arrives.
                        if (progress < 0f) LinearProgressIndicator(Modifier.fillMaxWidth())
                        else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    }
                }
                Spacer(Modifier.width(16.dp))
                // Disabled during an update, while the game runs, and during a verify.
                Button(onClick = { play() }, enabled = !busy && !gameRunning && !verifyBusy, modifier = Modifier.width(200.dp).height(56.dp)) {
                    Text(
                        when {
                            gameRunning -> "Playing"
                            busy -> "Updating…"
                            else -> "Play"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
        }
    }

    // Volume and mute changes go straight to App's callbacks, and logout clears the session before
    // returning to Login.
    if (showSettings) {
        SettingsDialog(
            onDismiss = { showSettings = false },
            volume = volume,
            muted = muted,
            onVolumeChange = onVolumeChange,
            onMutedChange = onMutedChange,
            onVerify = { verify() },
            verifyBusy = verifyBusy || busy || gameRunning,
            verifyStatus = verifyStatus,
            username = AuthService.mcUsername(),
            onLogout = {
                AuthService.logout()
                onLogout()
            },
        )
    }
}
