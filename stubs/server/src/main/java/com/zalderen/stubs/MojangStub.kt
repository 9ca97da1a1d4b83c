// Stand-in for Mojang's version and library servers and the Fabric, Quilt, Forge and NeoForge servers:
// the version manifest, version JSONs, the game stand-in's client.jar (stubs/game), loader
// profiles and installers for any version asked, and small stand-in library jars.
package com.zalderen.stubs

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MojangStub(private val stubsDir: Path) {
    private val clientJar get() = stubsDir.resolve("game/target/client.jar")

    fun handle(host: String, request: Request): Response? {
        val path = request.path
        return when (host) {
            "piston-meta.mojang.com" -> when {
                path == "/mc/game/version_manifest_v2.json" -> versionManifest()
                // Every asset index is empty, so no assets get downloaded, unlike Mojang's index,
                // which maps each asset name to a hashed object.
                path.startsWith("/v1/packages/") && path.endsWith("/assets.json") -> ok("objects" to emptyMap<String, Any>())
                path.startsWith("/v1/packages/") -> version(path.substringAfterLast('/').removeSuffix(".json"))
                else -> notFound
            }
            "piston-data.mojang.com" ->
                if (path.endsWith("/client.jar") && Files.exists(clientJar)) Response(200, Files.readAllBytes(clientJar), "application/java-archive") else notFound
            "libraries.minecraft.net", "maven.fabricmc.net" -> library(path)
            "meta.fabricmc.net" -> Regex("/v2/versions/loader/([^/]+)/([^/]+)/profile/json").matchEntire(path)?.let {
                val (mc, loader) = it.destructured
                knot("fabric-loader-$loader-$mc", mc, "net.fabricmc", "https://maven.fabricmc.net/",
                    listOf("net.fabricmc:fabric-loader:$loader", "net.fabricmc:intermediary:$mc"))
            } ?: notFound
            "meta.quiltmc.org" -> Regex("/v3/versions/loader/([^/]+)/([^/]+)/profile/json").matchEntire(path)?.let {
                val (mc, loader) = it.destructured
                knot("quilt-loader-$loader-$mc", mc, "org.quiltmc", "https://maven.quiltmc.org/repository/release/",
                    listOf("org.quiltmc:quilt-loader:$loader", "org.quiltmc:hashed:$mc"))
            } ?: notFound
            "maven.quiltmc.org" -> library(path.removePrefix("/repository/release"))
            "maven.minecraftforge.net" -> Regex("/net/minecraftforge/forge/([^/-]+)-([^/]+)/forge-.*-installer\\.jar").matchEntire(path)?.let {
                val (mc, forge) = it.destructured
                installer(profile("$mc-forge-$forge", "net.minecraftforge.bootstrap.ForgeBootstrap",
                    listOf("--launchTarget", "forge_client"), "https://maven.minecraftforge.net/", "net.minecraftforge:fmlloader:$mc-$forge", mc))
            } ?: library(path)
            "maven.neoforged.net" -> Regex("/releases/net/neoforged/neoforge/([^/]+)/neoforge-.*-installer\\.jar").matchEntire(path)?.let {
                val neoforge = it.groupValues[1]
                installer(profile("neoforge-$neoforge", "cpw.mods.bootstraplauncher.BootstrapLauncher",
                    listOf("--launchTarget", "forgeclient", "--fml.neoForgeVersion", neoforge),
                    "https://maven.neoforged.net/releases/", "net.neoforged.fancymodloader:loader:$neoforge", null))
            } ?: library(path.removePrefix("/releases"))
            else -> null
        }
    }

    /** Lists the Minecraft version the sample manifest names, and one more. */
    private fun versionManifest(): Response {
        val manifest = stubsDir.resolve("data/github/example-org/example-repo/main/manifest.json")
        val named = runCatching {
            Json.parseToJsonElement(Files.readString(manifest)).jsonObject["version"]!!.jsonObject["minecraft"]!!.jsonPrimitive.content
        }.getOrNull()
        val versions = listOfNotNull(named, "1.21.1").distinct().map {
            mapOf("id" to it, "type" to "release", "url" to "https://piston-meta.mojang.com/v1/packages/stand-in/$it.json")
        }
        // Entries carry only id, type and url, and latest names only a release, whereas Mojang's
        // manifest also gives each version's times, SHA-1 and compliance level, plus a latest
        // snapshot.
        return ok("latest" to mapOf("release" to versions.first()["id"]), "versions" to versions)
    }

    private fun version(id: String): Response {
        if (!Files.exists(clientJar)) return Response(500, """{"message":"stubs/game is not built"}""")
        val client = Files.readAllBytes(clientJar)
        val assets = """{"objects":{}}""".toByteArray()
        return ok(
            "id" to id, "type" to "release", "mainClass" to "net.minecraft.client.main.Main", "assets" to id,
            "arguments" to mapOf(
                "game" to listOf("--username", "\${auth_player_name}", "--version", "\${version_name}", "--gameDir", "\${game_directory}",
                    "--assetsDir", "\${assets_root}", "--assetIndex", "\${assets_index_name}", "--uuid", "\${auth_uuid}",
                    "--accessToken", "\${auth_access_token}", "--userType", "\${user_type}"),
                "jvm" to listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}"),
            ),
            "assetIndex" to mapOf("id" to id, "sha1" to sha1(assets), "size" to assets.size,
                "url" to "https://piston-meta.mojang.com/v1/packages/stand-in/assets.json"),
            "downloads" to mapOf("client" to mapOf("sha1" to sha1(client), "size" to client.size,
                "url" to "https://piston-data.mojang.com/v1/objects/${sha1(client)}/client.jar")),
            "libraries" to listOf(artifact("https://libraries.minecraft.net/", "com.mojang:brigadier:1.1.8")),
        )
    }

    /** A Fabric or Quilt profile: the loader's Knot start class under [group], libraries by name in [repo]. */
    private fun knot(id: String, mc: String, group: String, repo: String, libraries: List<String>) = Response(200, json(mapOf(
        "id" to id, "inheritsFrom" to mc, "type" to "release",
        "mainClass" to "$group.loader.impl.launch.knot.KnotClient",
        "arguments" to mapOf("game" to emptyList<String>(), "jvm" to listOf("-DFabricMcEmu= net.minecraft.client.main.Main ")),
        "libraries" to libraries.map {
            val jar = stubJar(mavenPath(it))
            mapOf("name" to it, "url" to repo, "sha1" to sha1(jar), "size" to jar.size)
        },
    )).toString())

    private fun profile(id: String, mainClass: String, game: List<String>, repo: String, library: String, mc: String?) = json(mapOf(
        "id" to id, "inheritsFrom" to mc, "type" to "release", "mainClass" to mainClass,
        "arguments" to mapOf("game" to game, "jvm" to emptyList<String>()),
        "libraries" to listOf(artifact(repo, library)),
    )).toString()

    /** An installer jar that carries the loader's version.json. */
    private fun installer(versionJson: String) =
        Response(200, stubJar("installer", "version.json" to versionJson), "application/java-archive")

    private fun artifact(repo: String, name: String): Map<String, Any> {
        val path = mavenPath(name)
        val jar = stubJar(path)
        return mapOf("name" to name, "downloads" to mapOf("artifact" to mapOf(
            "path" to path, "sha1" to sha1(jar), "size" to jar.size, "url" to repo + path)))
    }

    private fun mavenPath(name: String): String {
        val (group, artifact, version) = name.split(':')
        return "${group.replace('.', '/')}/$artifact/$version/$artifact-$version.jar"
    }

    private fun library(path: String) =
        if (path.endsWith(".jar")) Response(200, stubJar(path.removePrefix("/")), "application/java-archive") else notFound
}
