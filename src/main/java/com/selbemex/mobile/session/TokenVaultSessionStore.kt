package com.selbemex.mobile.session

/**
 * Session cache backed by a [TokenVault]. Reads are memoized; writes happen on the calling dispatcher.
 */
class TokenVaultSessionStore internal constructor(
    private val vault: TokenVault,
) : SessionStore {
    private var cachedSession: Session? = null

    override suspend fun read(): Session? {
        // A cached session is returned without touching the vault again.
        cachedSession?.let { return it }
        val payload = vault.readSessionPayload() ?: return null
        return SessionCodec
            .decode(payload)
            ?.also { cachedSession = it }
    }

    override suspend fun write(session: Session) {
        vault.writeSessionPayload(SessionCodec.encode(session))
        // The cache is updated only after the vault write returns, so a throwing write leaves the
        // old value.
        cachedSession = session
    }

    override suspend fun clear() {
        // The cache is cleared first, so a throwing vault clear cannot leave a stale cached
        // session.
        cachedSession = null
        vault.clearToken()
    }
}
