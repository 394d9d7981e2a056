/*
 * Converts a Session to and from JSON text.
 */
package com.selbemex.mobile.session

import kotlinx.serialization.json.Json

internal object SessionCodec {
    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

    fun encode(session: Session): String = json.encodeToString(Session.serializer(), session)

    /**
     * Malformed or mismatched payloads yield null instead of throwing, and unknown keys are
     * ignored.
     */
    fun decode(payload: String): Session? = runCatching { json.decodeFromString(Session.serializer(), payload) }.getOrNull()
}
