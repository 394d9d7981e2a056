/*
 * Runs IOSBridge against an in-memory backend on a free local port and checks several things.
 * Registration, login and logout must show up in the vault's payload. The client's version is
 * checked against the policy minimums. Raw JSON requests must round-trip. Failures must surface as
 * ApiFailure code and status pairs. Each test shares one backend and vault, stopped after the
 * test.
 */
package com.selbemex.mobile.network

import com.selbemex.mobile.session.TokenVaultSessionStore
import com.selbemex.stubs.MemoryTokenVault
import com.selbemex.stubs.SelbemexBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IOSBridgeTest {
    /**
     * Port 0 lets the server pick a free port. A minimum build of 5 is what the compatibility test
     * probes around.
     */
    private val backend = SelbemexBackend(0, minimumBuild = 5).start()
    private val vault = MemoryTokenVault()
    private val bridge = IOSBridge(backend.url, vault, null)

    @AfterTest
    fun stop() = backend.stop()

    /**
     * Runs a suspending call and returns the failure's code and HTTP status as a pair, so an
     * assertion compares both at once.
     */
    private fun failure(call: suspend () -> Unit) =
        assertFailsWith<ApiFailure> { runBlocking { call() } }.let { it.code to it.status }

    @Test
    fun `register, log out and log in again`() = runBlocking {
        // The login below uses the trimmed email and succeeds, so registration stored it without
        // the spaces. The backend only registers when both acceptance flags are true, so the
        // bridge sends them.
        bridge.authenticate(" ana@example.com ", "secreto1", register = true)
        assertNotNull(vault.payload)
        bridge.logout()
        assertNull(vault.payload)
        bridge.authenticate("ana@example.com", "secreto1", register = false)
        assertNotNull(vault.payload)
        bridge.logout()
        // A wrong password gives invalid_credentials with 401, and the vault stays empty after the
        // earlier logout.
        assertEquals("invalid_credentials" to 401, failure { bridge.authenticate("ana@example.com", "otra", register = false) })
        assertNull(vault.payload)
        // The account already exists from the first registration, so the backend answers 409.
        assertEquals("email_taken" to 409, failure { bridge.authenticate("ana@example.com", "secreto1", register = true) })
    }

    @Test
    fun `the session stays in the vault until logout or a local clear`() = runBlocking {
        // The same flow through SelbemexClient with its own vault-backed store; hasSession follows
        // authenticate and logout.
        val client = SelbemexClient(backend.url, TokenVaultSessionStore(MemoryTokenVault()))
        client.authenticate("ana@example.com", "secreto1", register = true)
        assertTrue(client.hasSession())
        client.logout()
        assertFalse(client.hasSession())

        // A new bridge on the same vault goes on with the stored session.
        bridge.authenticate("ana@example.com", "secreto1", register = false)
        // This second bridge has no session of its own in memory. Its logout succeeds with the
        // token that the first bridge left in the shared vault, and it empties that vault.
        IOSBridge(backend.url, vault, null).logout()
        assertNull(vault.payload)

        // A local clear makes no server call: the token stays live for the copy below. A logout that
        // can't reach the server leaves the session.
        bridge.authenticate("ana@example.com", "secreto1", register = false)
        // Copies the payload before the local clear, so the copy still holds a token the server
        // has not revoked.
        val copy = MemoryTokenVault(vault.payload)
        bridge.clearLocalSession()
        assertNull(vault.payload)
        // Port 1 on loopback refuses the connection. The logout fails, and the copy keeps its
        // session.
        assertFailsWith<Exception> { runBlocking { IOSBridge("http://127.0.0.1:1", copy, null).logout() } }
        assertNotNull(copy.payload)
        // The real logout succeeds, which shows that clearLocalSession sent nothing to the server.
        IOSBridge(backend.url, copy, null).logout()
    }

    @Test
    fun `compatibility follows the policy minimums`() = runBlocking {
        // A build of 4 is below the backend's minimum of 5, so the check fails with
        // client_update_required (426).
        bridge.configureClient("ios", 4)
        assertEquals("client_update_required" to 426, failure { bridge.checkCompatibility() })
        bridge.configureClient("ios", 5)
        // On success the policy body comes back as the raw JSON string.
        assertEquals("""{"minimum_contract":1,"minimum_build":5}""", bridge.checkCompatibility())
        val newerContract = SelbemexBackend(0, minimumContract = 2).start()
        try {
            // With a backend that requires contract 2, a freshly built bridge is rejected, so its
            // default contract is below 2.
            assertEquals("client_update_required" to 426, failure { IOSBridge(newerContract.url, MemoryTokenVault(), null).checkCompatibility() })
        } finally {
            newerContract.stop()
        }
    }

    @Test
    fun `request takes and gives JSON strings`() = runBlocking<Unit> {
        bridge.authenticate("ana@example.com", "secreto1", register = true)
        // The body goes in and the response comes out as plain JSON strings; the login response
        // carries token_type.
        val login = bridge.request("POST", "/v1/auth/login", """{"email":"ana@example.com","password":"secreto1"}""", authenticated = false)
        assertEquals("Bearer", Json.parseToJsonElement(login).jsonObject["token_type"]?.jsonPrimitive?.content)
        // The backend has no /v1/orders path, so its bare 404 surfaces as request_failed.
        assertEquals("request_failed" to 404, failure { bridge.request("GET", "/v1/orders", null, authenticated = false) })

        // A token that the server has revoked: its 401 drops the stored session.
        val copy = MemoryTokenVault(vault.payload)
        bridge.logout()
        // The copied token was revoked by the logout above. The backend answers 401, the bridge
        // reports unauthorized, and it clears the copy's payload.
        assertEquals("unauthorized" to 401, failure { IOSBridge(backend.url, copy, null).request("POST", "/v1/auth/logout", null, true) })
        assertNull(copy.payload)

        // With no session the call fails before any traffic, even to a server that isn't there.
        assertEquals("unauthorized" to 401, failure { IOSBridge("http://127.0.0.1:1", MemoryTokenVault(), null).request("GET", "/v1/orders", null, true) })
        // A plain-http base URL on a host other than loopback is refused at construction. The same
        // kind of URL is accepted when the third argument names its host.
        assertFailsWith<IllegalArgumentException> { IOSBridge("http://api.selbemex.test", MemoryTokenVault(), null) }
        IOSBridge("http://dev.selbemex.test", MemoryTokenVault(), "dev.selbemex.test")
    }
}
