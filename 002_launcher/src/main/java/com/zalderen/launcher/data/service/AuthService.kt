package com.zalderen.launcher.data.service

import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.data.config.ConfigManager
import com.google.gson.JsonParser

import fr.theshark34.openlauncherlib.minecraft.AuthInfos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.raphimc.minecraftauth.MinecraftAuth
import net.raphimc.minecraftauth.step.java.session.StepFullJavaSession
import net.raphimc.minecraftauth.step.msa.StepMsaDeviceCode

/**
 * Microsoft device-code authentication via the MinecraftAuth library.
 *
 * Flow:
 * 1. On startup: try to resume the session from persisted JSON and refresh it
 * 2. If no session: interactive login via device-code flow
 */
object AuthService {

    private val deviceCodeFlow = MinecraftAuth.JAVA_DEVICE_CODE_LOGIN

    /**
     * Volatile because the session is written on IO dispatcher threads and read by the accessors
     * from other threads.
     */
    @Volatile
    private var session: StepFullJavaSession.FullJavaSession? = null

    data class DeviceCodePrompt(val userCode: String, val verificationUri: String)

    /** Try to load persisted session. Returns true if user is logged in. */
    suspend fun tryResumeSession(): Boolean = withContext(Dispatchers.IO) {
        val json = ConfigManager.internalConfig.authSession
        if (json.isBlank()) return@withContext false
        try {
            val saved = deviceCodeFlow.fromJson(JsonParser.parseString(json).asJsonObject)
            // Refresh to ensure it's still valid
            val httpClient = MinecraftAuth.createHttpClient()
            val refreshed = deviceCodeFlow.refresh(httpClient, saved)
            session = refreshed
            // The refreshed session is persisted so the next start resumes from the newest tokens.
            persistSession(refreshed)
            true
        } catch (t: Throwable) {
            // Any parse, refresh or network failure means logged out; the stored JSON is left as
            // it was.
            ErrorHandler.log("Failed to resume MS session — user must re-login", t)
            false
        }
    }

    /** Start interactive login — onPrompt is called with the user code/verification URI. */
    suspend fun loginInteractively(onPrompt: (DeviceCodePrompt) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            val callback = StepMsaDeviceCode.MsaDeviceCodeCallback { msaResponse ->
                onPrompt(DeviceCodePrompt(
                    userCode = msaResponse.userCode,
                    verificationUri = msaResponse.verificationUri
                ))
            }
            val httpClient = MinecraftAuth.createHttpClient()
            val full = deviceCodeFlow.getFromInput(httpClient, callback)
            session = full
            persistSession(full)
            true
        } catch (t: Throwable) {
            ErrorHandler.log("MS login failed", t)
            false
        }
    }

    fun isLoggedIn(): Boolean = session != null
    fun mcUsername(): String? = session?.mcProfile?.name
    fun mcUuid(): String? = session?.mcProfile?.id?.toString()

    fun logout() {
        session = null
        // Writing an empty string makes tryResumeSession return false on the next start without
        // parsing.
        ConfigManager.updateInternal { it.copy(authSession = "") }
    }

    /** Minecraft AuthInfos for OpenLauncherLib. Throws if not logged in. */
    fun toAuthInfos(): AuthInfos {
        // Throws IllegalStateException when no session is held.
        val s = session ?: error("Not logged in")
        return AuthInfos(
            s.mcProfile.name,
            s.mcProfile.mcToken.accessToken,
            s.mcProfile.id.toString()
        )
    }

    private fun persistSession(s: StepFullJavaSession.FullJavaSession) {
        // Uses the same JSON format that fromJson reads in tryResumeSession.
        val json = deviceCodeFlow.toJson(s).toString()
        ConfigManager.updateInternal { it.copy(authSession = json) }
    }
}
