/*
 * Exercises the entry points the rest of the app relies on, each against a fresh Robolectric app
 * prepared by Hosts. The tests cover the SIM sending checks, the health response, switching the
 * boot receiver, the boot-time start, and opening a sealed pairing envelope.
 */
package me.melvinor.smsgateway

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager

import androidx.work.WorkInfo

import me.melvinor.smsgateway.domain.HealthResponse
import me.melvinor.smsgateway.extensions.setComponentEnabled
import me.melvinor.smsgateway.glifix.PairingEnvelope
import me.melvinor.smsgateway.glifix.PairingStore
import me.melvinor.smsgateway.glifix.SimProfile
import me.melvinor.smsgateway.glifix.SimProfiles
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.device.DeviceService
import me.melvinor.smsgateway.modules.health.domain.CheckResult
import me.melvinor.smsgateway.modules.health.domain.HealthResult
import me.melvinor.smsgateway.modules.health.domain.Status
import me.melvinor.smsgateway.modules.orchestrator.BootReceiver

import android.util.Base64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The calls that the rest of the program makes into this part. */
class CallsTest : Hosts() {
    /**
     * Slot 0 with subscription 11 may send, so requireSending returns 11. A different current
     * subscription throws IllegalStateException, and slot 1, which lacks the sending flag, throws
     * IllegalArgumentException.
     */
    @Test
    fun requireSendingAllowsOnlyTheVerifiedSimWhileTheLeaseHolds() {
        val profiles = SimProfiles(app)
        profiles.saveAll(listOf(SimProfile(1, 11, sending = true), SimProfile(2, 22)))
        assertEquals(11, profiles.requireSending(0, 11))
        assertThrows(IllegalStateException::class.java) { profiles.requireSending(0, 12) }
        assertThrows(IllegalArgumentException::class.java) { profiles.requireSending(1) }
        // Starting a new code connection changes the pairing state, and from then on slot 0 is
        // refused too. Sending therefore depends on the pairing, not only on the stored profile.
        PairingStore(app).connectCode(odoo.url, "123456")
        assertThrows(IllegalArgumentException::class.java) { profiles.requireSending(0) }
    }

    /**
     * The response copies status and checks straight from the HealthResult and adds the build's
     * version name and its release id.
     */
    @Test
    fun healthResponseShowsTheStatusAndChecks() {
        val checks = mapOf("messages" to CheckResult(Status.Warn, "queue is long"))
        val response = HealthResponse(HealthResult(Status.Warn, checks))
        assertEquals(Status.Warn, response.status)
        assertEquals(checks, response.checks)
        assertEquals("1.78.1-glifix.1.build100072" to 100072, response.version to response.releaseId)
    }

    /**
     * Robolectric's package manager keeps the state, so each switch reads straight back, first as
     * DISABLED and then as ENABLED.
     */
    @Test
    fun setComponentEnabledSwitchesTheBootStart() {
        val component = ComponentName(app, BootReceiver::class.java)
        app.setComponentEnabled(BootReceiver::class.java, false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(component))
        app.setComponentEnabled(BootReceiver::class.java, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))
    }

    /**
     * The pairing is started first, so only the autostart setting differs between the two boots.
     * With autostart off, the boot enqueues no periodic pairing work; once it is on, the same
     * broadcast leaves that unique work ENQUEUED.
     */
    @Test
    fun bootStartsTheWorkOnlyWithAutostart() {
        PairingStore(app).connectCode(odoo.url, "123456")
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(state("glifix-pairing-periodic"))
        SettingsHelper(app).autostart = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(WorkInfo.State.ENQUEUED, state("glifix-pairing-periodic"))
    }

    /**
     * Seals a 64-character key to this phone's public key with code 123456. The matching private
     * key with the same code opens it. A code one digit off, or an unrelated freshly generated RSA
     * key, throws, and an unknown key version yields no private key at all.
     */
    @Test
    fun theEnvelopeOpensOnlyWithTheRightKeyAndCode() {
        val devices = DeviceService(app)
        val key = devices.ensureKey()
        val sealed = odoo.seal(Base64.decode(key.publicKeyBase64, Base64.NO_WRAP), "123456", "k".repeat(64))
        val private = devices.getPrivateKey(key.keyVersion)!!
        assertEquals("k".repeat(64), PairingEnvelope.decrypt(private, "123456", sealed))
        assertThrows(Exception::class.java) { PairingEnvelope.decrypt(private, "123457", sealed) }
        assertThrows(Exception::class.java) { PairingEnvelope.decrypt(java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().private, "123456", sealed) }
        assertNull(devices.getPrivateKey(key.keyVersion + 1))
    }
}
