/*
 * Login session data (access token, token type and expiry text), serializable with
 * kotlinx.serialization.
 */
package com.selbemex.mobile.session

import kotlinx.serialization.Serializable

@Serializable
data class Session(val accessToken: String, val tokenType: String, val expiresAt: String)
