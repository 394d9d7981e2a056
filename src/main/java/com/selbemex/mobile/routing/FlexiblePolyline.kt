package com.selbemex.mobile.routing

import kotlin.math.pow

data class LatLng(val lat: Double, val lng: Double)

private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

/**
 * Decodes a flexible polyline into its points. A third dimension, when the header declares one, is
 * read and dropped. Any string that cannot be decoded throws IllegalArgumentException.
 */
fun decodeFlexiblePolyline(encoded: String): List<LatLng> {
    var index = 0

    // Unsigned numbers come in 5-bit chunks, lowest first; 0x20 marks that another chunk follows.
    fun unsigned(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            require(index < encoded.length) { "Polyline ends inside a value" }
            val chunk = ALPHABET.indexOf(encoded[index++])
            require(chunk >= 0) { "Invalid polyline character" }
            result = result or ((chunk and 0x1F).toLong() shl shift)
            if (chunk and 0x20 == 0) return result
            shift += 5
        }
    }

    // Zigzag: odd values are negative, e.g. 3 gives -2 and 4 gives 2.
    fun signed(): Long = unsigned().let { if (it and 1L == 1L) (it shr 1).inv() else it shr 1 }

    require(unsigned() == 1L) { "Unsupported polyline version" }
    val header = unsigned()
    // The low four bits hold the precision; 5 gives a factor of 100000.
    val factor = 10.0.pow((header and 0xF).toInt())
    // Bits 4 to 6 name a third dimension; higher bits are ignored.
    val hasThirdDimension = (header shr 4) and 0x7 != 0L
    val points = mutableListOf<LatLng>()
    var lat = 0L
    var lng = 0L
    // A lat without its lng throws in unsigned(), so points are never partial.
    while (index < encoded.length) {
        lat += signed()
        lng += signed()
        if (hasThirdDimension) signed()
        points += LatLng(lat / factor, lng / factor)
    }
    return points
}
