// Stand-in for the iOS app's Keychain: a TokenVault that keeps the session payload in memory only,
// for the example and the tests.
package com.selbemex.stubs

import com.selbemex.mobile.session.TokenVault

class MemoryTokenVault(var payload: String? = null) : TokenVault {
    override fun readSessionPayload() = payload

    override fun writeSessionPayload(payload: String) { this.payload = payload }

    override fun clearToken() { payload = null }
}
