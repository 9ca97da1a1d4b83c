/*
 * Covers sign-in and start-up against the stub server. signIn approves the device code for a
 * player, and the resulting session is kept as JSON in internalConfig.authSession. boot loads the
 * manifest and returns Home when a saved session can be resumed, refreshing expired tokens and
 * saving them back. A missing, unparseable or tampered session leads to Login.
 */
package com.zalderen.launcher.ui.screen

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.zalderen.launcher.Screen
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.service.AuthService
import com.zalderen.launcher.freshData
import com.zalderen.launcher.signIn
import com.zalderen.launcher.stubsUp
import java.net.URI
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SignInAndBootTest {
    @BeforeTest
    fun setUp() {
        stubsUp()
        freshData()
        // Logging out here ensures no session from an earlier test is left in AuthService.
        AuthService.logout()
    }

    @Test
    fun `sign-in with the approved code gives the player's session, log out clears it`() {
        assertTrue(signIn("Alex"))
        assertEquals("Alex", AuthService.toAuthInfos().username)
        assertTrue(ConfigManager.internalConfig.authSession.isNotBlank())
        AuthService.logout()
        // logout clears the session both in memory and in the saved config file.
        assertEquals("", ConfigManager.internalConfig.authSession)
        assertTrue(Files.readString(Paths.configPath).contains("\"authSession\": \"\""))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a sign-in declined after the code was shown brings the Sign in button back`() = runDesktopComposeUiTest {
        setContent { LoginScreen(onLoggedIn = {}) }
        // Clicking Sign in starts the flow, and the Copy code button appears once the code is on
        // screen.
        onNodeWithText("Sign in").performClick()
        waitUntilExactlyOneExists(hasText("Copy code"), 10_000)
        // Collects every text in the unmerged semantics tree and picks the single one of eight
        // capital letters or digits, which is the shown user code.
        val code = onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .single { it.text.matches(Regex("[A-Z0-9]{8}")) }
        // Requests the verification page with decline=1 for that code, so the pending sign-in is
        // refused and the screen must show the failure and offer Sign in again.
        URI("https://www.microsoft.com/link?otc=$code&decline=1").toURL().readBytes()
        waitUntilExactlyOneExists(hasText("Login failed. Please try again."), 10_000)
        onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun `boot loads the manifest and resumes a saved session whose tokens expired, refreshed`() {
        signIn("Alex")
        // Every token, the Microsoft one included, has expired, so resuming runs the refresh_token grant.
        val saved = ConfigManager.internalConfig.authSession.replace(Regex("\"expireTimeMs\":\\d+"), "\"expireTimeMs\":0")
        // Confirms the regex also reached the nested msaToken expiry, not only the outer tokens.
        assertTrue(saved.contains("\"msaToken\":{\"expireTimeMs\":0"))
        AuthService.logout()
        ConfigManager.updateInternal { it.copy(authSession = saved) }
        ConfigManager.loadInternalConfig() // a restart reads the session back from config.json
        // boot can resume only from the saved session, since logout cleared the live one.
        assertEquals(Screen.Home, runBlocking { boot() })
        assertEquals("play.zalderen.example", ConfigManager.externalConfig.server.host)
        assertEquals("Alex", AuthService.mcUsername())
        assertTrue(AuthService.toAuthInfos().accessToken.isNotBlank())
        // The refreshed expiry times were written back, so no zero expiry remains in the saved
        // session.
        assertFalse(ConfigManager.internalConfig.authSession.contains("\"expireTimeMs\":0"))
    }

    @Test
    fun `boot leads to Login without a session or with a corrupt or foreign one`() {
        // No saved session leads to Login, and so does an unparseable one next.
        assertEquals(Screen.Login, runBlocking { boot() })
        ConfigManager.updateInternal { it.copy(authSession = "{ not a session") }
        assertEquals(Screen.Login, runBlocking { boot() })
        signIn("Alex")
        // Swaps the token shaped like mc.<part>.<part> for a forged value. The session still
        // parses, but boot must go to Login.
        val foreign = ConfigManager.internalConfig.authSession.replace(Regex("mc\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"), "mc.QWxleA.forged")
        AuthService.logout()
        ConfigManager.updateInternal { it.copy(authSession = foreign) }
        assertEquals(Screen.Login, runBlocking { boot() })
    }
}
