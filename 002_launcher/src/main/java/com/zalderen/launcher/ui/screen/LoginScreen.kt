/*
 * Runs a device-code sign-in as a Compose screen, driven by three remembered values: prompt, busy
 * and error. The Sign in button launches AuthService.loginInteractively in the screen's coroutine
 * scope. Its callback stores the device-code prompt, which switches the view to the URL and code,
 * and tries to open the browser. When the call returns, busy is cleared. Then either onLoggedIn
 * runs, or the prompt is dropped and an error is set, which brings back the button.
 */
package com.zalderen.launcher.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalderen.launcher.data.service.AuthService
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means no code has arrived yet, and any non-null value replaces the button with the code
    // view.
    var prompt by remember { mutableStateOf<AuthService.DeviceCodePrompt?>(null) }
    // Stays true from the click until the login call returns, keeping the button disabled so a
    // second login cannot start meanwhile.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Sign in with Microsoft", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))

        if (prompt == null) {
            Button(
                enabled = !busy,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // The callback runs while the login call is still pending, so setting
                        // prompt here recomposes into the code view before the result is known.
                        val ok = AuthService.loginInteractively { p ->
                            prompt = p
                            // Try to open the verification URL right away
                            runCatching {
                                // Browsing is only tried where the desktop supports it, and
                                // runCatching ignores any failure; either way the URL and code
                                // stay on screen for manual entry.
                                if (Desktop.isDesktopSupported() &&
                                    Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                                    Desktop.getDesktop().browse(URI(p.verificationUri))
                                }
                            }
                        }
                        busy = false
                        // Clearing prompt on failure is what returns the screen to the button
                        // branch, and the previous error was already reset on click.
                        if (ok) onLoggedIn() else { prompt = null; error = "Login failed. Please try again." }
                    }
                }
            ) { Text(if (busy) "Waiting for Microsoft…" else "Sign in") }
        } else {
            // This branch only composes when prompt was non-null, so the assertion holds for this
            // composition.
            val p = prompt!!
            Text("In your browser, go to:", style = MaterialTheme.typography.bodyMedium)
            Text(p.verificationUri, style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Text("And enter this code:", style = MaterialTheme.typography.bodyMedium)
            Text(p.userCode, style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            val clipboard = LocalClipboardManager.current
            // `copied` resets itself whenever the device-code prompt changes
            // (new code = fresh state), so this never shows a stale checkmark.
            var copied by remember(p.userCode) { mutableStateOf(false) }
            Button(onClick = {
                clipboard.setText(AnnotatedString(p.userCode))
                copied = true
            }) {
                Text(if (copied) "Copied ✓" else "Copy code")
            }
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
            Spacer(Modifier.height(8.dp))
            Text("Waiting for you to finish in the browser…")
            Spacer(Modifier.height(24.dp))
            // Any exception from browsing is discarded by runCatching, so a press that cannot open
            // the page leaves the screen unchanged.
            TextButton(onClick = {
                runCatching { Desktop.getDesktop().browse(URI(p.verificationUri)) }
            }) { Text("Open the page again") }
        }

        // A failed login leaves the code view, so the error shows under the Sign in button.
        error?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
