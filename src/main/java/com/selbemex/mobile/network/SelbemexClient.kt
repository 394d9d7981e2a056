/*
 * Wraps an HTTP client to call a JSON API and keep the login session in a SessionStore. Each call
 * goes through request, which adds contract, platform and build headers, adds a bearer token when
 * a session is stored, and turns any non-2xx reply into an ApiFailure. authenticate stores the
 * returned token, and logout clears it after the server accepts the logout. configureClient should
 * run before checkCompatibility, which otherwise reports platform "unknown" and build 1.
 */
package com.selbemex.mobile.network

import com.selbemex.mobile.session.Session
import com.selbemex.mobile.session.SessionStore
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull

class SelbemexClient(
    baseUrl: String,
    private val sessions: SessionStore,
    private val developmentHost: String? = null,
    private val http: HttpClient = HttpClient { install(HttpTimeout) { requestTimeoutMillis = 40_000; connectTimeoutMillis = 10_000 } },
) {
    private val endpoint = baseUrl.trimEnd('/')
    private var platform = "unknown"
    private var build = 1

    init {
        // Plain HTTP is only accepted for local or explicitly configured development hosts.
        val url = Url(endpoint)
        require(url.protocol == URLProtocol.HTTPS || (url.protocol == URLProtocol.HTTP && (url.host in setOf("10.0.2.2", "127.0.0.1", "localhost") || url.host == developmentHost)))
    }

    fun configureClient(platform: String, build: Int) { this.platform = platform; this.build = build }

    suspend fun checkCompatibility() = request(HttpMethod.Get, "/client-policy?platform=$platform", authenticated = false).also {
        val minimumContract = it["minimum_contract"]?.jsonPrimitive?.intOrNull ?: 1
        val minimumBuild = it["minimum_build"]?.jsonPrimitive?.intOrNull ?: 1
        // The client only speaks contract 1, so a higher required contract fails. Build 1 against
        // minimum_build 3 also throws with status 426.
        if (minimumContract > 1 || build < minimumBuild) throw ApiFailure("client_update_required", 426)
    }

    suspend fun request(method: HttpMethod, path: String, payload: JsonObject? = null, authenticated: Boolean = true): JsonObject {
        // A missing session fails before any network call. Unauthenticated calls never read the
        // store, so they send no bearer header.
        val session = if (authenticated) sessions.read() ?: throw ApiFailure("unauthorized", 401) else null
        val response = HttpStatement(HttpRequestBuilder().apply {
            url("$endpoint$path"); this.method = method
            header("X-Selbemex-Contract", "1"); header("X-Selbemex-Platform", platform); header("X-Selbemex-Build", build.toString())
            session?.let { bearerAuth(it.accessToken) }; payload?.let { contentType(ContentType.Application.Json); setBody(it.toString()) }
        }, http).execute()
        val text = response.bodyAsText()
        // A body that is not a JSON object becomes an empty object. A failed call then reports
        // "request_failed".
        val payloadObject = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(buildJsonObject {})
        if (response.status.value !in 200..299) {
            // Only authenticated calls drop the stored session on 401, so a rejected login leaves
            // any existing session untouched.
            if (response.status.value == 401 && authenticated) sessions.clear()
            throw ApiFailure(payloadObject["error"]?.jsonPrimitive?.content ?: "request_failed", response.status.value)
        }
        return payloadObject
    }

    suspend fun authenticate(email: String, password: String, register: Boolean) {
        val path = if (register) "/v1/auth/register" else "/v1/auth/login"
        val response = request(HttpMethod.Post, path, buildJsonObject {
            put("email", email.trim()); put("password", password)
            if (register) { put("terms_accepted", true); put("privacy_accepted", true) }
        }, authenticated = false)
        // getValue throws if a field is absent, so a partial reply stores nothing.
        sessions.write(Session(
            response.getValue("access_token").jsonPrimitive.content,
            response.getValue("token_type").jsonPrimitive.content,
            expiresAt = response.getValue("expires_at").jsonPrimitive.content,
        ))
    }

    // The session is cleared only after the logout request succeeds. A failed logout throws first
    // and keeps it, unless the reply was 401.
    suspend fun logout() { request(HttpMethod.Post, "/v1/auth/logout"); sessions.clear() }
    suspend fun hasSession() = sessions.read() != null
}
