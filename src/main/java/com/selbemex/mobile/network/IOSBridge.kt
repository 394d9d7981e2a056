/*
 * Adapts SelbemexClient for callers that exchange JSON text: request parses an optional payload
 * string into a JSON object, sends it with the parsed HTTP method and returns the response as a
 * string. One TokenVaultSessionStore built over the given vault is handed to the client and is
 * also cleared directly by clearLocalSession.
 */
package com.selbemex.mobile.network

import com.selbemex.mobile.routing.decodeFlexiblePolyline
import com.selbemex.mobile.session.TokenVault
import com.selbemex.mobile.session.TokenVaultSessionStore
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Adaptador pequeño sobre SelbemexClient.
 *
 * Recibe y devuelve cadenas JSON en lugar de exponer data classes genéricas.
 */
class IOSBridge(baseUrl: String, vault: TokenVault, developmentHost: String?) {
  private val store = TokenVaultSessionStore(vault)
  private val client = SelbemexClient(baseUrl, store, developmentHost)

  /**
   * A non-null payload must be JSON text for an object; malformed text or another JSON type makes
   * the parse or the jsonObject access throw before the client is called.
   */
  suspend fun request(
    method: String,
    path: String,
    payload: String?,
    authenticated: Boolean,
  ): String =
    client.request(
      method = HttpMethod.parse(method),
      path = path,
      payload = payload?.let { Json.parseToJsonElement(it) }?.jsonObject,
      authenticated = authenticated,
    ).toString()

  suspend fun authenticate(email: String, password: String, register: Boolean) {
    client.authenticate(email, password, register)
  }

  fun configureClient(platform: String, build: Int) {
    client.configureClient(platform, build)
  }

  suspend fun checkCompatibility(): String = client.checkCompatibility().toString()

  suspend fun logout() {
    client.logout()
  }

  /**
   * Clears only the stored session without going through the client, whereas logout delegates to
   * the client.
   */
  suspend fun clearLocalSession() {
    store.clear()
  }

  /** Decodifica una polilínea flexible a un arreglo JSON de puntos con lat y lng. */
  fun decodePolyline(encoded: String): String =
    buildJsonArray {
      decodeFlexiblePolyline(encoded).forEach { point ->
        add(
          buildJsonObject {
            put("lat", point.lat)
            put("lng", point.lng)
          },
        )
      }
    }.toString()
}
