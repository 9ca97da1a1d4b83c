/*
 * Shared test helpers: they locate the stub data under stubs/, start the stub server once, reset
 * the launcher's data directory, load a manifest into ConfigManager and sign a player in. Most
 * tests call freshData and then loadManifest, because both change process-wide Paths and
 * ConfigManager state that every later call reads.
 */
package com.zalderen.launcher

import com.zalderen.launcher.core.Paths
import com.zalderen.launcher.data.config.ConfigManager
import com.zalderen.launcher.data.service.AuthService
import com.zalderen.stubs.StubServer
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** The stand-ins of stubs/, started in this JVM unless they already serve. */
val stubsDir: Path = Path.of("../stubs").toAbsolutePath().normalize()
val exampleRepo: Path = stubsDir.resolve("data/github/example-org/example-repo")
/**
 * This is a getter, so it rereads the file on every access. Tests usually edit the returned string
 * and pass it to loadManifest, which leaves the file unchanged.
 */
val sampleManifest: String get() = Files.readString(exampleRepo.resolve("main/manifest.json"))

fun stubsUp() = StubServer.ensureRunning(stubsDir)

/** Empties the data dir (XDG_DATA_HOME points into target/) and writes a default config. */
fun freshData() {
    Paths.appDataDir.toFile().listFiles()?.forEach { it.deleteRecursively() }
    listOf(Paths.launchersDir, Paths.gameDir, Paths.disabledModsDir, Paths.logsDir, Paths.mediaDir)
        .forEach { Files.createDirectories(it) }
    ConfigManager.loadInternalConfig()
}

fun loadManifest(json: String = sampleManifest) = runBlocking { ConfigManager.loadExternalConfig(json) }

/** Signs in through the sign-in stand-in, approving the code on its verification page as [player]. */
fun signIn(player: String): Boolean = runBlocking {
    // The page request runs on its own thread so the prompt callback returns without waiting for
    // it.
    AuthService.loginInteractively { prompt ->
        thread { URI("${prompt.verificationUri}?otc=${prompt.userCode}&name=$player").toURL().readBytes() }
    }
}
