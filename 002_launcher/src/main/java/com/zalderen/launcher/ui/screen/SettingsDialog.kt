/*
 * Renders a scrollable settings dialog with four sections, for memory, background video sound,
 * file maintenance and account. The sound, verify and account sections hold no state of their own:
 * they show values passed in by the caller and report changes back through callbacks. The memory
 * section reads ConfigManager.internalConfig, keeps its own slider state and writes every change
 * straight back to the config. A vertical scrollbar sits over the right edge of the content, and
 * both are driven by one shared scroll state.
 */
package com.zalderen.launcher.ui.screen

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.game.SystemSpec

import kotlin.math.roundToInt

/**
 * The caller's onDismiss closes the dialog, both for the Done button and for a dismiss request
 * from outside the dialog. Logging out also closes it.
 */
@Composable
fun SettingsDialog(
    onDismiss: () -> Unit,
    volume: Int,
    muted: Boolean,
    onVolumeChange: (Int) -> Unit,
    onMutedChange: (Boolean) -> Unit,
    onVerify: () -> Unit,
    verifyBusy: Boolean,
    verifyStatus: String?,
    username: String?,
    onLogout: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Settings", fontWeight = FontWeight.Bold) },
        text = {
            val scroll = rememberScrollState()
            Box {
                // The 14dp end padding keeps the content clear of the 8dp scrollbar, which is
                // drawn over the right edge of the same Box.
                Column(
                    Modifier.verticalScroll(scroll).padding(end = 14.dp),
                ) {
                    MemorySection()
                    HorizontalDivider(Modifier.padding(vertical = 14.dp))
                    SoundSection(volume, muted, onVolumeChange, onMutedChange)
                    HorizontalDivider(Modifier.padding(vertical = 14.dp))
                    MaintenanceSection(onVerify, verifyBusy, verifyStatus)
                    HorizontalDivider(Modifier.padding(vertical = 14.dp))
                    // The remember call keeps the same wrapper lambda across recompositions until
                    // either callback changes. Logout runs first, and the dialog is dismissed
                    // after it.
                    AccountSection(username, remember(onLogout, onDismiss) { {
                        onLogout()
                        onDismiss()
                    } })
                }
                // The scrollbar uses the same scroll state as the column, so its thumb follows the
                // column's scroll position.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scroll),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    style = ScrollbarStyle(
                        minimalHeight = 24.dp,
                        thickness = 8.dp,
                        shape = RoundedCornerShape(4.dp),
                        hoverDurationMillis = 300,
                        unhoverColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                        hoverColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f),
                    ),
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

@Composable
private fun AccountSection(username: String?, onLogout: () -> Unit) {
    Text("Account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // The Log out button below is shown even when username is null.
    val who = if (username != null) "Signed in as $username." else "Not signed in."
    Text(who, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(10.dp))
    OutlinedButton(onClick = onLogout) { Text("Log out") }
}

@Composable
private fun MemorySection() {
    val minGb = 4
    // Upper bound follows the installed RAM, capped at 16 GB
    val maxGb = (SystemSpec.totalMemoryMb() / 1024).coerceIn(minGb + 1, 16)
    val optimalGb = 8
    // A stored value of zero or less is treated as unset, and OPTIMAL_RAM_MB is used in its place.
    val initialMb = ConfigManager.internalConfig.maxMemoryMb.let { if (it > 0) it else SystemSpec.OPTIMAL_RAM_MB }

    // Without keys, the starting value is computed only on first composition. For example, a
    // stored 20480 MB becomes 20 GB and is then clamped to maxGb.
    var gb by remember {
        mutableFloatStateOf((initialMb / 1024f).coerceIn(minGb.toFloat(), maxGb.toFloat()))
    }
    // The float slider value is rounded for display, so 7.6 shows as 8 GB with the "recommended"
    // note.
    val selectedGb = gb.roundToInt()

    Text("Memory allocation", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
        "How much RAM Minecraft may use. Minimum $minGb GB, $optimalGb GB recommended.",
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            "$selectedGb GB",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // When maxGb is below 8, only the "below recommended" note can ever appear.
        val note = when {
            selectedGb < optimalGb -> "below recommended"
            selectedGb == optimalGb -> "recommended"
            else -> "above recommended"
        }
        Text(note, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
    // The config is rewritten on every change event, using the rounded GB value times 1024. For
    // example, 6.0 gives 6144 MB, and the result is never lower than MIN_RAM_MB. With min 4 and
    // max 12, steps is 7, which gives nine positions from 4 to 12.
    Slider(
        value = gb,
        onValueChange = {
            gb = it
            ConfigManager.updateInternal { c -> c.copy(maxMemoryMb = (it.roundToInt() * 1024).coerceAtLeast(SystemSpec.MIN_RAM_MB)) }
        },
        valueRange = minGb.toFloat()..maxGb.toFloat(),
        // One stop per whole GB
        steps = (maxGb - minGb - 1).coerceAtLeast(0),
    )
}

/**
 * Volume and mute state belong to the caller, and this section only shows them and forwards
 * changes.
 */
@Composable
private fun SoundSection(
    volume: Int,
    muted: Boolean,
    onVolumeChange: (Int) -> Unit,
    onMutedChange: (Boolean) -> Unit,
) {
    Text("Background video sound", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Mute", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        Switch(checked = muted, onCheckedChange = onMutedChange)
        Spacer(Modifier.width(16.dp))
        // While muted, the label reads "Muted" but the volume value stays as it was, so unmuting
        // shows it again.
        Text(if (muted) "Muted" else "$volume%", style = MaterialTheme.typography.bodyMedium)
    }
    Slider(
        value = volume.toFloat(),
        onValueChange = { onVolumeChange(it.roundToInt()) },
        valueRange = 0f..100f,
        enabled = !muted,
    )
}

@Composable
private fun MaintenanceSection(onVerify: () -> Unit, verifyBusy: Boolean, verifyStatus: String?) {
    Text("Maintenance", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
        "Re-check every file against the server and repair anything missing or corrupt.",
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    // The button is disabled while verifyBusy is true, so a second verify cannot be started while
    // one is running.
    OutlinedButton(onClick = onVerify, enabled = !verifyBusy) {
        Text(if (verifyBusy) "Verifying…" else "Verify files")
    }
    // A null status hides both the spacer and the status text.
    if (verifyStatus != null) {
        Spacer(Modifier.height(6.dp))
        Text(verifyStatus, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}
