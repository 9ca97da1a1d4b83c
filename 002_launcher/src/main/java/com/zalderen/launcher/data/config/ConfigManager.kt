package com.zalderen.launcher.data.config

import com.zalderen.launcher.core.ErrorHandler
import com.zalderen.launcher.core.Paths
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Persists and retrieves [InternalConfig] from the cross-platform app data directory,
 * and holds the [ExternalConfig] parsed from the manifest.
 */
object ConfigManager {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true   // forward-compat: new fields won't break old readers
        // Defaults are written out so the saved file lists every field.
        encodeDefaults = true
    }

    /**
     * Volatile so a config replaced on one thread is seen by readers on others.
     */
    @Volatile private var _internalConfig: InternalConfig = InternalConfig()
    @Volatile internal var _externalConfig: ExternalConfig? = null

    val internalConfig: InternalConfig get() = _internalConfig
    val externalConfig: ExternalConfig
        get() = _externalConfig
            ?: error("ExternalConfig not loaded yet — call loadExternalConfig() first.")

    /** Loads [InternalConfig] from disk; writes a fresh default file if none exists, falls back to defaults if it's corrupt. */
    fun loadInternalConfig() {
        val path = Paths.configPath
        // First run writes the defaults to disk and keeps the in-memory defaults.
        if (!Files.exists(path)) {
            saveInternalConfig(InternalConfig())
            return
        }
        // A corrupt file stays on disk untouched; only memory falls back to defaults until the
        // next save.
        _internalConfig = runCatching {
            json.decodeFromString(InternalConfig.serializer(), Files.readString(path))
        }.getOrElse { throwable ->
            ErrorHandler.log("Failed to parse $path — falling back to defaults", throwable)
            InternalConfig()
        }
    }

    /** Writes [InternalConfig] to disk. */
    fun saveInternalConfig(config: InternalConfig = _internalConfig) {
        // Memory is updated before the write, so a failed save still changes the live config.
        _internalConfig = config
        runCatching {
            val text = json.encodeToString(InternalConfig.serializer(), config)
            Files.writeString(Paths.configPath, text, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        }.onFailure { throwable ->
            ErrorHandler.log("Failed to save InternalConfig", throwable)
        }
    }

    /** Mutate the in-memory internal config and persist the change. */
    fun updateInternal(transform: (InternalConfig) -> InternalConfig) {
        saveInternalConfig(transform(_internalConfig))
    }

    /** Parse a raw manifest JSON payload into [ExternalConfig]. Does NOT persist it. */
    suspend fun loadExternalConfig(manifestJson: String) {
        withContext(Dispatchers.Default) {
            // A parse failure throws here and leaves the previous value in place.
            _externalConfig = json.decodeFromString(ExternalConfig.serializer(), manifestJson)
        }
    }
}
