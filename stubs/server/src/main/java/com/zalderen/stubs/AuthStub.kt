// Stand-in for the Microsoft, Xbox and Minecraft sign-in services: answers each call that
// MinecraftAuth's device-code Java login makes. A device code is approved only when its
// verification page is opened with that code and a player name, and refused with `decline`;
// tokens are signed with this machine's secret, so only sessions issued here refresh.
package com.zalderen.stubs

import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AuthStub(private val secret: ByteArray) {
    private class DeviceCode(val userCode: String, @Volatile var player: String? = null)

    private val deviceCodes = ConcurrentHashMap<String, DeviceCode>()
    private val random = SecureRandom()
    private val signingKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun handle(host: String, request: Request): Response? = when ("$host${request.path}") {
        "login.live.com/oauth20_connect.srf" -> deviceCode()
        "login.live.com/oauth20_token.srf" -> token(form(request.body))
        "www.microsoft.com/link" -> verify(request.query + form(request.body))
        "device.auth.xboxlive.com/device/authenticate" ->
            ok("NotAfter" to later(), "Token" to randomId(), "DisplayClaims" to mapOf("xdi" to mapOf("did" to randomId())))
        "sisu.xboxlive.com/authorize" -> sisu(request)
        "api.minecraftservices.com/launcher/login" -> mcLogin(request)
        "api.minecraftservices.com/minecraft/profile" -> player(request)?.let { profile(it) } ?: unauthorized()
        "api.minecraftservices.com/player/certificates" -> player(request)?.let { certificates() } ?: unauthorized()
        else -> null
    }

    private fun deviceCode(): Response {
        val userCode = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        val deviceCode = randomId()
        deviceCodes[deviceCode] = DeviceCode(userCode)
        return ok("device_code" to deviceCode, "user_code" to userCode, "verification_uri" to "https://www.microsoft.com/link",
            "expires_in" to 900, "interval" to 1)
    }

    /** The verification page: `?otc=CODE&name=PLAYER` approves that code for that player, `&decline=1` refuses it. */
    private fun verify(params: Map<String, String>): Response {
        val code = params["otc"]?.trim()?.uppercase()
        val name = params["name"]?.trim().orEmpty()
        if (code == null) {
            return Response(200, "<html><body><form>Code <input name=otc> Player name <input name=name>" +
                "<button>Sign in</button></form></body></html>", "text/html")
        }
        val pending = deviceCodes.values.firstOrNull { it.userCode == code && it.player == null }
        if (pending != null && "decline" in params) {
            deviceCodes.values.remove(pending)
            return Response(200, "<html><body>Sign-in declined. You can close this page.</body></html>", "text/html")
        }
        if (pending == null || !name.matches(Regex("[A-Za-z0-9_]{3,16}"))) {
            return Response(400, "<html><body>That code or name was not accepted.</body></html>", "text/html")
        }
        pending.player = name
        return Response(200, "<html><body>Signed in as $name. You can close this page.</body></html>", "text/html")
    }

    private fun token(params: Map<String, String>): Response {
        val player = when (params["grant_type"]) {
            "device_code" -> {
                val code = deviceCodes[params["device_code"]] ?: return msaError("invalid_grant", "Unknown device code")
                code.player ?: return msaError("authorization_pending", "The user has not yet approved the code")
            }
            "refresh_token" -> check("refresh", params["refresh_token"]) ?: return msaError("invalid_grant", "Refresh token refused")
            else -> return msaError("unsupported_grant_type", "Unsupported grant type")
        }
        params["device_code"]?.let { deviceCodes.remove(it) }
        return ok("token_type" to "bearer", "expires_in" to 86400, "scope" to params["scope"],
            "access_token" to sign("msa", player), "refresh_token" to sign("refresh", player), "user_id" to randomId())
    }

    private fun sisu(request: Request): Response {
        val body = Json.parseToJsonElement(request.body).jsonObject
        val player = check("msa", body["AccessToken"]?.jsonPrimitive?.content?.removePrefix("t="))
            ?: return Response(401, """{"XErr":2148916238,"Message":"Access token refused"}""")
        val uhs = sign("uhs", player).takeLast(16)
        fun token(token: String, claims: Map<String, Any>) = mapOf("NotAfter" to later(), "Token" to token, "DisplayClaims" to claims)
        return ok(
            "TitleToken" to token(randomId(), mapOf("xti" to mapOf("tid" to "1794566092"))),
            "UserToken" to token(randomId(), mapOf("xui" to listOf(mapOf("uhs" to uhs)))),
            "AuthorizationToken" to token(sign("xsts", player), mapOf("xui" to listOf(mapOf("uhs" to uhs, "gtg" to player)))),
        )
    }

    private fun mcLogin(request: Request): Response {
        val xtoken = Json.parseToJsonElement(request.body).jsonObject["xtoken"]?.jsonPrimitive?.content.orEmpty()
        val player = check("xsts", xtoken.substringAfter(';')) ?: return unauthorized()
        return ok("username" to uuid(player), "roles" to emptyList<String>(), "access_token" to sign("mc", player),
            "token_type" to "Bearer", "expires_in" to 86400)
    }

    private fun profile(player: String) = ok("id" to uuid(player).replace("-", ""), "name" to player,
        "skins" to listOf(mapOf("id" to uuid(player), "state" to "ACTIVE", "url" to "https://textures.minecraft.net/texture/$player", "variant" to "CLASSIC")),
        "capes" to emptyList<String>())

    /** A fresh key pair, its public key signed with this stand-in's own key. */
    private fun certificates(): Response {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signingKey.private); update(keys.public.encoded) }.sign()
        val b64 = Base64.getMimeEncoder()
        return ok(
            "keyPair" to mapOf(
                "privateKey" to "-----BEGIN RSA PRIVATE KEY-----\n${b64.encodeToString(keys.private.encoded)}\n-----END RSA PRIVATE KEY-----\n",
                "publicKey" to "-----BEGIN RSA PUBLIC KEY-----\n${b64.encodeToString(keys.public.encoded)}\n-----END RSA PUBLIC KEY-----\n",
            ),
            "publicKeySignatureV2" to b64.encodeToString(signature), "expiresAt" to later(), "refreshedAfter" to later(),
        )
    }

    private fun player(request: Request) = check("mc", request.header("Authorization")?.substringAfter(' '))

    private fun sign(kind: String, player: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The random part makes every issued token new, a refreshed one included.
        val name = encoder.encodeToString("$player:${randomId()}".toByteArray(StandardCharsets.UTF_8))
        return "$kind.$name." + encoder.encodeToString(mac("$kind.$name"))
    }

    /** The player a token of [kind] was issued to, or null when it was not issued here. */
    private fun check(kind: String, token: String?): String? {
        val parts = token?.split('.')?.takeIf { it.size == 3 && it[0] == kind } ?: return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac("$kind.${parts[1]}"))
        if (expected != parts[2]) return null
        return runCatching { Base64.getUrlDecoder().decode(parts[1]).decodeToString().substringBefore(':') }.getOrNull()
    }

    private fun mac(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        .doFinal(text.toByteArray(StandardCharsets.UTF_8))

    private fun uuid(player: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$player".toByteArray()).toString()
    private fun randomId() = UUID.randomUUID().toString().replace("-", "")
    private fun later() = Instant.now().plusSeconds(86400).toString()
    private fun msaError(error: String, description: String) =
        Response(400, json(mapOf("error" to error, "error_description" to description)).toString())
    private fun unauthorized() = Response(401, """{"error":"UNAUTHORIZED","errorMessage":"Token refused"}""")
}
