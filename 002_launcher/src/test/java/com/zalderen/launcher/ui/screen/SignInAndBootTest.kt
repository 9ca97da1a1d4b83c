package com.zalderen.launcher.ui.screen

import com.zalderen.launcher.Screen
import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.service.AuthService
import com.zalderen.launcher.freshData
import com.zalderen.launcher.signIn
import com.zalderen.launcher.stubsUp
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
        AuthService.logout()
    }

    @Test
    fun `sign-in with the approved code gives the player's session, log out clears it`() {
        assertTrue(signIn("Alex"))
        assertEquals("Alex", AuthService.toAuthInfos().username)
        assertTrue(ConfigManager.internalConfig.authSession.isNotBlank())
        AuthService.logout()
        assertEquals("", ConfigManager.internalConfig.authSession)
        assertTrue(Files.readString(Paths.configPath).contains("\"authSession\": \"\""))
    }

    @Test
    fun `boot loads the manifest and resumes a saved session whose tokens expired, refreshed`() {
        signIn("Alex")
        // Every token, the Microsoft one included, has expired, so resuming runs the refresh_token grant.
        val saved = ConfigManager.internalConfig.authSession.replace(Regex("\"expireTimeMs\":\\d+"), "\"expireTimeMs\":0")
        assertTrue(saved.contains("\"msaToken\":{\"expireTimeMs\":0"))
        AuthService.logout()
        ConfigManager.updateInternal { it.copy(authSession = saved) }
        ConfigManager.loadInternalConfig() // a restart reads the session back from config.json
        assertEquals(Screen.Home, runBlocking { boot() })
        assertEquals("play.zalderen.example", ConfigManager.externalConfig.server.host)
        assertEquals("Alex", AuthService.mcUsername())
        assertTrue(AuthService.toAuthInfos().accessToken.isNotBlank())
        assertFalse(ConfigManager.internalConfig.authSession.contains("\"expireTimeMs\":0"))
    }

    @Test
    fun `boot leads to Login without a session or with a corrupt or foreign one`() {
        assertEquals(Screen.Login, runBlocking { boot() })
        ConfigManager.updateInternal { it.copy(authSession = "{ not a session") }
        assertEquals(Screen.Login, runBlocking { boot() })
        signIn("Alex")
        val foreign = ConfigManager.internalConfig.authSession.replace(Regex("mc\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"), "mc.QWxleA.forged")
        AuthService.logout()
        ConfigManager.updateInternal { it.copy(authSession = foreign) }
        assertEquals(Screen.Login, runBlocking { boot() })
    }
}
