// Stand-in for the Selbemex backend: serves, in memory on 127.0.0.1, only the paths that the client
// calls (client policy, register, login, logout). Any other path gets the server's plain 404.
package com.selbemex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID

class SelbemexBackend(port: Int, private val minimumContract: Int = 1, private val minimumBuild: Int = 1) {
    private val accounts = mutableMapOf<String, String>()
    private val liveTokens = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val fields = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        val email = fields["email"]?.jsonPrimitive?.content.orEmpty()
        val password = fields["password"]?.jsonPrimitive?.content.orEmpty()
        fun accepted(name: String) = fields[name]?.jsonPrimitive?.booleanOrNull == true
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /client-policy" -> reply(exchange, 200, buildJsonObject {
                put("minimum_contract", minimumContract); put("minimum_build", minimumBuild)
            })
            "POST /v1/auth/register" -> when {
                !accepted("terms_accepted") || !accepted("privacy_accepted") -> error(exchange, 422, "terms_required")
                email in accounts -> error(exchange, 409, "email_taken")
                else -> { accounts[email] = password; issueToken(exchange, 201) }
            }
            "POST /v1/auth/login" ->
                if (accounts[email] == password) issueToken(exchange, 200)
                else error(exchange, 401, "invalid_credentials")
            "POST /v1/auth/logout" ->
                if (liveTokens.remove(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))) {
                    reply(exchange, 200, JsonObject(emptyMap()))
                } else error(exchange, 401, "unauthorized")
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun issueToken(exchange: HttpExchange, status: Int) {
        val token = UUID.randomUUID().toString().also { liveTokens += it }
        reply(exchange, status, buildJsonObject {
            put("access_token", token); put("token_type", "Bearer")
            put("expires_at", Instant.now().plus(Duration.ofHours(12)).toString())
        })
    }

    private fun error(exchange: HttpExchange, status: Int, code: String) =
        reply(exchange, status, buildJsonObject { put("error", code) })

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Arguments: port (0 picks a free one), then the minimum contract and build (1 when not given). */
fun main(args: Array<String>) {
    val backend = SelbemexBackend(
        args.getOrNull(0)?.toInt() ?: 8080,
        args.getOrNull(1)?.toInt() ?: 1,
        args.getOrNull(2)?.toInt() ?: 1,
    ).start()
    println("Selbemex backend stand-in at ${backend.url}")
}
