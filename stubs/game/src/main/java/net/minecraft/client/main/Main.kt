// Stand-in for the Minecraft client: writes how it was started (player, token, server, memory,
// loader, mods) to stdout and to <gameDir>/logs/latest.log, then exits 0, after STUB_GAME_SECONDS
// seconds of play when that is set.
package net.minecraft.client.main

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

object Main {
    @JvmStatic
    fun main(args: Array<String>) = start(args, "vanilla")

    fun start(args: Array<String>, loader: String) {
        fun arg(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val gameDir = Path.of(arg("gameDir") ?: ".")
        val modsDir = gameDir.resolve("mods")
        val mods = if (Files.isDirectory(modsDir)) Files.list(modsDir).use { s ->
            s.map { it.fileName.toString() }.filter { it.endsWith(".jar") }.sorted().toList()
        } else emptyList()
        val memory = ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("-Xmx") || it.startsWith("-Xms") }
        val report = listOf(
            "Minecraft stand-in ${arg("version")} started",
            "player: ${arg("username")} (${arg("uuid")})",
            "access token: " + if (arg("accessToken").isNullOrBlank()) "missing" else "given",
            "quick play: ${arg("quickPlayMultiplayer")}",
            "server: ${arg("server")} port ${arg("port")}",
            "memory: ${memory.joinToString(" ")}",
            "loader: $loader",
            "mods: ${mods.joinToString(", ")}",
        )
        report.forEach(::println)
        Files.createDirectories(gameDir.resolve("logs"))
        Files.write(gameDir.resolve("logs/latest.log"), report)
        System.getenv("STUB_GAME_SECONDS")?.toLongOrNull()?.let { Thread.sleep(it * 1000) }
    }
}
