// Stand-in support: the certificate the stand-ins serve, made on this machine with the JDK's keytool
// for every name in stubs/hosts, and the trust store that clients are given.
package com.zalderen.stubs

import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom

object Tls {
    /** Makes server.p12, truststore.jks and the token secret once; returns the secret. */
    fun ensure(hostsFile: Path, dir: Path): ByteArray {
        val secretFile = dir.resolve("secret")
        if (!Files.exists(dir.resolve("truststore.jks")) || !Files.exists(secretFile)) {
            Files.createDirectories(dir)
            listOf("server.p12", "stubs.cer", "truststore.jks").forEach { Files.deleteIfExists(dir.resolve(it)) }
            val names = Files.readAllLines(hostsFile).filterNot { it.startsWith("#") }.flatMap { it.trim().split(Regex("\\s+")).drop(1) }.distinct()
            // The certificate is self-signed, so clients accept it only through truststore.jks,
            // unlike the public hosts, whose certificates chain to a CA in the JDK's default trust
            // store.
            keytool(dir, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-ins", "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
                "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
            keytool(dir, "-exportcert", "-rfc", "-alias", "stubs", "-keystore", "server.p12", "-storepass", PASSWORD, "-file", "stubs.cer")
            keytool(dir, "-importcert", "-noprompt", "-alias", "stubs", "-file", "stubs.cer",
                "-keystore", "truststore.jks", "-storetype", "JKS", "-storepass", PASSWORD)
            Files.write(secretFile, ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        return Files.readAllBytes(secretFile)
    }

    private fun keytool(dir: Path, vararg args: String) {
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val process = ProcessBuilder(keytool, *args).directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool ${args.first()} failed: $output" }
    }
}
