/*
 * Checks TokenVaultSessionStore over a memory vault. A store reads what another store wrote, keeps
 * that session cached even after the vault's payload is corrupted, and clear empties both the
 * cache and the vault.
 */
package com.selbemex.mobile.session

import com.selbemex.stubs.MemoryTokenVault
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TokenVaultSessionStoreTest {
    private val session = Session("token-1", "Bearer", "2026-12-13T00:00:00Z")

    @Test
    fun `a new store on the same vault reads the session back and caches it`() = runBlocking {
        val vault = MemoryTokenVault()
        TokenVaultSessionStore(vault).write(session)
        val store = TokenVaultSessionStore(vault)
        assertEquals(session, store.read())
        // The corrupt payload replaces the valid one only in the vault; the store that already
        // read it still returns its cached session.
        vault.payload = "{malformed"
        assertEquals(session, store.read())
        // A fresh store must parse the corrupt payload, and gets null instead of a session.
        assertNull(TokenVaultSessionStore(vault).read())
        store.clear()
        assertNull(vault.payload)
        assertNull(store.read())
    }
}
