package com.zalderen.launcher.core

import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * Centralized error logger. Writes to both stderr and a log file under
 * [Paths.logsDir]. Failures while writing the log file are swallowed so they
 * don't mask the original error.
 */
object ErrorHandler {

    /**
     * Touching Paths runs its init, which creates logsDir, so the folder exists before the first
     * append.
     */
    private val logFile: Path = Paths.logsDir.resolve("launcher.log")

    /** Installs a JVM default-handler so uncaught throws from any thread are recorded. */
    fun install() {
        // Replaces any earlier default handler; threads with their own handler never reach it.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            log("UNCAUGHT in thread=${thread.name}", throwable)
        }
    }

    /** Log [throwable] with [message] plus an ISO timestamp. Best-effort for the file write. */
    fun log(message: String, throwable: Throwable? = null) {
        val timestamp = Instant.now()
        val formatted = "[$timestamp] $message"
        System.err.println(formatted)
        throwable?.printStackTrace(System.err)

        // File errors are dropped so logging never throws; stderr already holds the message.
        runCatching {
            Files.newBufferedWriter(
                logFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            ).use { writer ->
                writer.append(formatted); writer.append('\n')
                if (throwable != null) {
                    throwable.printStackTrace(PrintWriter(writer))
                }
            }
        }
    }
}
