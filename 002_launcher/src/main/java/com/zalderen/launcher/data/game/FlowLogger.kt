/*
 * Forwards FlowUpdater's log calls to ErrorHandler.log, marking severity in a prefix: "[flow]" for
 * info, "[flow!]" for warnings, "[flow!!]" for errors and stack traces, "[flow.]" for debug.
 */
package com.zalderen.launcher.data.game

import com.zalderen.launcher.core.ErrorHandler
import fr.flowarg.flowlogger.ILogger
import java.nio.file.Path

/**
 * Bridges [ILogger] (FlowUpdater's internal log sink) to our log so failed
 * Flow Updater syncs leave a trail in the launcher's log.
 */
internal class FlowLogger : ILogger {
    /**
     * Only held for getLogPath; no logging call here writes to this path.
     */
    private var logPath: Path? = null
    override fun getPrefix(): String = "ZaldeRen"
    override fun getLogPath(): Path? = logPath
    override fun setLogPath(path: Path?) { logPath = path }
    override fun printStackTrace(message: String, t: Throwable) = ErrorHandler.log("[flow!!] $message", t)
    override fun printStackTrace(t: Throwable) = ErrorHandler.log("[flow!!] stack trace", t)
    override fun info(message: String)        = ErrorHandler.log("[flow]  $message")
    /**
     * The colour argument is dropped, so coloured info lines log like plain info.
     */
    override fun infoColor(color: ILogger.EnumLogColor, message: String) = ErrorHandler.log("[flow]  $message")
    override fun warn(message: String)        = ErrorHandler.log("[flow!] $message")
    override fun err(message: String)         = ErrorHandler.log("[flow!!] $message")
    override fun debug(message: String)       = ErrorHandler.log("[flow.] $message")
}
