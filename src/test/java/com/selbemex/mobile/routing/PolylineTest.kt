/*
 * Checks that IOSBridge.decodePolyline returns the points as a JSON array of lat and lng objects,
 * and that malformed input throws IllegalArgumentException.
 */
package com.selbemex.mobile.routing

import com.selbemex.mobile.network.IOSBridge
import com.selbemex.stubs.MemoryTokenVault
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PolylineTest {
    /**
     * No request is made here; decoding needs only the bridge object, so the HTTPS host is never
     * contacted.
     */
    private val bridge = IOSBridge("https://api.selbemex.test", MemoryTokenVault(), null)

    @Test
    fun `decodes points and drops a third dimension`() {
        assertEquals(
            """[{"lat":50.10228,"lng":8.69821},{"lat":50.10201,"lng":8.69567},{"lat":50.10063,"lng":8.6915},{"lat":50.09878,"lng":8.68752}]""",
            bridge.decodePolyline("BFoz5xJ67i1B1B7PzIhaxL7Y"),
        )
        // Points come out in encoding order, each rounded to the precision the header declares.
        assertEquals("""[{"lat":-34.60372,"lng":-58.38157},{"lat":-34.6,"lng":-58.4}]""", bridge.decodePolyline("B1PgecpD10ukOjTcNltF5B"))
    }

    @Test
    fun `an undecodable string throws`() {
        // A foreign character, version 2, a value cut off at the end, a point without its lng.
        for (encoded in listOf("BFoz5x!67i1B", "CFoz5xJ67i1B", "B1PgecpD10ukOjTcNltF5", "BFoz5xJ")) {
            // These fail, in turn, on an unknown character, on the version check, on a value that
            // runs past the end, and on reading lng with no input left.
            assertFailsWith<IllegalArgumentException>(encoded) { bridge.decodePolyline(encoded) }
        }
    }
}
