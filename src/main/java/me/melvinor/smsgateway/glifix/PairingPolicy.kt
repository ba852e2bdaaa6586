/*
 * Holds the pure checks applied to pairing inputs: the server address, the code, the device key, a
 * revision string, a lease window, and a same-origin comparison. Only server normalises its input
 * or throws; the others return a Boolean.
 */
package me.melvinor.smsgateway.glifix

import java.net.URI

/**
 * Rules for the pairing with the Odoo server.
 */
object PairingPolicy {
    /**
     * Returns the address without trailing slashes; throws IllegalArgumentException unless it is
     * https with a host and has no user info, query or fragment.
     */
    fun server(text: String): String {
        val value = text.trimEnd('/')
        // A URISyntaxException is rethrown as IllegalArgumentException, so callers such as
        // SimPolicy.validBase catch a single type.
        val uri = try { URI(value) } catch (error: Exception) { throw IllegalArgumentException(error) }
        require(uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null) { "invalid_server" }
        return value
    }

    /**
     * Exactly six ASCII digits; digits from other scripts fail.
     */
    fun code(text: String) = text.length == 6 && text.all { it in '0'..'9' }

    /**
     * 64 printable ASCII characters, as it travels in a header.
     */
    fun key(text: String) = text.length == 64 && text.all { it in '!'..'~' }

    fun revision(text: String) = text.isNotBlank() && text.length <= 128

    /**
     * Times are elapsedRealtime, so a lease holds only in the boot that it was issued in.
     */
    fun lease(now: Long, issued: Long, expires: Long, boot: Int, storedBoot: Int) =
        boot == storedBoot && issued <= now && now < expires

    fun sameOrigin(server: String, base: String) = try {
        val a = URI(server).toURL()
        val b = URI(base).toURL()
        a.protocol == b.protocol && a.host.equals(b.host, ignoreCase = true) &&
            (if (a.port < 0) a.defaultPort else a.port) == (if (b.port < 0) b.defaultPort else b.port)
    } catch (_: Exception) { false }
}
