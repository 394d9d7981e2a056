// Does the iOS app's part for a short run against a backend: arguments are the base URL, an email
// and a password. The session stays in MemoryTokenVault, the stand-in for the app's Keychain.
package com.selbemex.example

import com.selbemex.mobile.forms.FormValues
import com.selbemex.mobile.forms.MoneyMask
import com.selbemex.mobile.network.ApiFailure
import com.selbemex.mobile.network.IOSBridge
import com.selbemex.stubs.MemoryTokenVault
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main(args: Array<String>) = runBlocking {
    // Fewer than three arguments throw ArrayIndexOutOfBoundsException here; extra ones are
    // ignored.
    val (baseUrl, email, password) = args
    val bridge = IOSBridge(baseUrl, MemoryTokenVault(), null)
    try {
        bridge.configureClient("ios", 1)
        println("compatibility: ${bridge.checkCompatibility()}")
        // Registering an address that already exists fails with email_taken, so a second run on
        // the same backend exits with 1.
        bridge.authenticate(email, password, register = true)
        println("registered $email")
        bridge.logout()
        println("logged out")
        bridge.authenticate(email, password, register = false)
        println("logged in $email")
        println("request: ${bridge.request("GET", "/client-policy?platform=ios", null, authenticated = false)}")
        println("route: ${bridge.decodePolyline("BFoz5xJ67i1B1B7PzIhaxL7Y")}")
        bridge.logout()
        println("logged out")
    } catch (failure: ApiFailure) {
        println("failed: ${failure.code} (${failure.status})")
        // Exits so the form checks below run only after every backend call succeeded.
        exitProcess(1)
    }
    println("order check: ${FormValues().orderError("Caja de libros", true, true, 3, "12500,5") ?: "ok"}")
    println("amount: ${MoneyMask(".", ",", 2).format("1234567.89")}")
}
