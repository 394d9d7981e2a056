package com.selbemex.mobile.session

/**
 * Suspend-friendly API for persisting session metadata.
 */
interface SessionStore {
    /**
     * Returns null when nothing is stored or the stored data can't be used.
     */
    suspend fun read(): Session?

    suspend fun write(session: Session)

    suspend fun clear()
}
