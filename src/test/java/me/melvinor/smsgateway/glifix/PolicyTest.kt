/*
 * Pins the pure rules of PairingPolicy and SimPolicy without Android or a server. Each accepted
 * example sits beside near misses that differ by one detail, such as a trailing slash, a port, a
 * digit or a boot count, so every boundary is checked from both sides.
 */
package me.melvinor.smsgateway.glifix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    @Test
    fun serverIsHttpsWithAHostAndNothingElse() {
        // Trailing slashes are trimmed while the path stays.
        assertEquals("https://odoo.example.com/odoo", PairingPolicy.server("https://odoo.example.com/odoo//"))
        for (bad in listOf("", "http://odoo.example.com", "https://user@odoo.example.com", "https://odoo.example.com?db=a",
                "https://odoo.example.com#top", "https:///odoo", "odoo.example.com")) {
            assertThrows(bad, IllegalArgumentException::class.java) { PairingPolicy.server(bad) }
        }
        assertTrue(SimPolicy.validBase("https://odoo.example.com/glifix/sms/calls/abc"))
        assertFalse(SimPolicy.validBase("https://odoo.example.com/glifix/sms/calls/abc/"))
        // Host case is ignored and :443 counts as the HTTPS default, but :8443 is another origin.
        assertTrue(PairingPolicy.sameOrigin("https://odoo.example.com", "https://ODOO.example.com:443/calls/abc"))
        assertFalse(PairingPolicy.sameOrigin("https://odoo.example.com", "https://odoo.example.com:8443/calls/abc"))
        assertFalse(PairingPolicy.sameOrigin("https://odoo.example.com", "https://other.example.com/calls/abc"))
    }

    @Test
    fun pairingCodeKeyAndRevision() {
        assertTrue(PairingPolicy.code("012345"))
        assertFalse(PairingPolicy.code("12345") || PairingPolicy.code("1234567") || PairingPolicy.code("12345a"))
        assertTrue(PairingPolicy.key("k".repeat(64)))
        assertFalse(PairingPolicy.key("k".repeat(63)) || PairingPolicy.key(" ".repeat(64)))
        assertTrue(PairingPolicy.revision("r1"))
        assertFalse(PairingPolicy.revision(" ") || PairingPolicy.revision("r".repeat(129)))
    }

    @Test
    fun leaseHoldsOnlyInItsBootAndTime() {
        // The lease holds for issued <= now < expires in the same boot: now 200 equals expires and
        // fails, now 99 precedes issued, boot 4 differs from stored 3.
        assertTrue(PairingPolicy.lease(now = 100, issued = 100, expires = 200, boot = 3, storedBoot = 3))
        assertFalse(PairingPolicy.lease(now = 200, issued = 100, expires = 200, boot = 3, storedBoot = 3))
        assertFalse(PairingPolicy.lease(now = 99, issued = 100, expires = 200, boot = 3, storedBoot = 3))
        assertFalse(PairingPolicy.lease(now = 150, issued = 100, expires = 200, boot = 4, storedBoot = 3))
    }

    @Test
    fun creditJobRules() {
        assertTrue(SimPolicy.validCreditCode("*123#") && SimPolicy.validCreditCode("#100*1#"))
        // A credit code must open with * or # and close with #, with digits and * between; an
        // empty middle, a letter or a 33-character code is refused.
        for (bad in listOf("123#", "*123", "*12a#", "*#", "*" + "1".repeat(31) + "#")) assertFalse(bad, SimPolicy.validCreditCode(bad))
        val now = 1_800_000_000_000
        assertEquals("2027-01-15T08:00:00.000Z", SimPolicy.utc(now))
        // A deadline counts as unexpired only when strictly after now, 2027-01-15T08:00:00.000Z:
        // one millisecond or one second later passes, the same instant and unparsable text do not.
        assertTrue(SimPolicy.unexpired("2027-01-15T08:00:01Z", now) && SimPolicy.unexpired("2027-01-15T08:00:00.001Z", now))
        assertFalse(SimPolicy.unexpired("2027-01-15T08:00:00Z", now) || SimPolicy.unexpired("tomorrow", now))
        assertTrue(SimPolicy.mayExecute("claimed"))
        assertFalse(SimPolicy.mayExecute("executing") || SimPolicy.mayExecute("result"))
    }

    @Test
    fun aSimSendsOrQueriesOnlyWhileItIsTheVerifiedOne() {
        SimPolicy.requireSend(1, 22, 22, true)
        // Each row is destructured from a List<Any?> and cast back: the wrong slot, no slot, a
        // profile of -1, a current id other than the profile's, and a disabled SIM must all throw.
        for ((slot, profile, current, enabled) in listOf(listOf(2, 22, 22, true), listOf(null, 22, 22, true),
                listOf(1, -1, -1, true), listOf(1, 22, 23, true), listOf(1, 22, 22, false))) {
            assertThrows(IllegalArgumentException::class.java) {
                SimPolicy.requireSend(slot as Int?, profile as Int, current as Int?, enabled as Boolean)
            }
        }
        assertTrue(SimPolicy.mayQueryCredit(true, 22, 22))
        assertFalse(SimPolicy.mayQueryCredit(false, 22, 22) || SimPolicy.mayQueryCredit(true, 22, null) || SimPolicy.mayQueryCredit(true, -1, -1))
    }
}
