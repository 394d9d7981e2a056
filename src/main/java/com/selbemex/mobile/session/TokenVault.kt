/*
 * Declares reading and writing of a session payload string, plus clearToken.
 */
package com.selbemex.mobile.session

interface TokenVault {
    fun readSessionPayload(): String?

    fun writeSessionPayload(payload: String)

    fun clearToken()
}
