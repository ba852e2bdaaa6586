/*
 * Checks that gate a SIM's credit jobs and sending. Link bases reuse PairingPolicy.server, USSD
 * codes go through a regex, and expiry parses strict UTC timestamps. requireSend throws on the
 * first failed condition. Each parse or format uses a fresh non-lenient UTC SimpleDateFormat.
 */
package me.melvinor.smsgateway.glifix

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Rules for a SIM's Odoo link, its credit jobs and its right to send.
 */
object SimPolicy {
    /**
     * An absolute https URL with a host, without user info, query, fragment or trailing slash.
     */
    fun validBase(base: String) = try { PairingPolicy.server(base) == base } catch (_: IllegalArgumentException) { false }

    /**
     * A short USSD code such as "*123#": * or # first, # last, only digits, * and # between.
     */
    fun validCreditCode(code: String) = Regex("[*#][0-9*#]{1,30}#").matches(code)

    /**
     * An ISO-8601 UTC time, with or without milliseconds, after nowMillis; unparsable is expired.
     */
    fun unexpired(expiresAt: String, nowMillis: Long) = listOf(UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'").firstNotNullOfOrNull {
        // Each pattern is tried in turn, milliseconds first. A parse counts only if it consumed
        // the whole string, so trailing text fails both patterns and the result is false.
        val position = ParsePosition(0)
        format(it).parse(expiresAt, position)?.takeIf { position.index == expiresAt.length }
    }?.let { it.time > nowMillis } ?: false

    /**
     * Always writes the millisecond form, which unexpired reads back with its first pattern.
     */
    fun utc(millis: Long): String = format(UTC).format(Date(millis))

    /**
     * Only a freshly claimed job may reach the radio; one seen executing is never run again.
     */
    fun mayExecute(stage: String) = stage == "claimed"

    /**
     * slotIndex is 0-based. Throws unless the slot's verified SIM is still there and may send.
     */
    fun requireSend(slotIndex: Int?, profileSubscription: Int, currentSubscription: Int?, enabled: Boolean) {
        // The checks run in order: slot, then SIM identity, then the enabled flag, so the message
        // names the first failing one. A null slot fails the first check.
        require(slotIndex == 0 || slotIndex == 1) { "SIM slot must be 0 or 1" }
        require(profileSubscription > 0 && currentSubscription == profileSubscription) { "SIM not verified or changed" }
        require(enabled) { "Sending disabled for this SIM" }
    }

    /**
     * Uses the same SIM match as requireSend, but returns a Boolean. A subscription of 0 or below
     * never matches.
     */
    fun mayQueryCredit(enabled: Boolean, subscription: Int, currentSubscription: Int?) =
        enabled && subscription > 0 && currentSubscription == subscription

    private const val UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    /**
     * A new formatter is built per call because SimpleDateFormat keeps mutable parse state and is
     * not thread-safe.
     */
    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
    }
}
