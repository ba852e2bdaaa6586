/*
 * Drives the pairing screen through Robolectric and checks what each button leaves behind: toasts
 * and status lines, SimProfiles, GatewaySettings, the webhooks preferences and WorkManager state.
 * Every test opens a fresh PairingActivity whose first two EditText fields are the server address
 * and the pairing code. The odoo fields are set before the screen opens, so the server answers as
 * each case needs. After Collega or Sincronizza ora the test runs glifix-pairing-sync itself and
 * only then inspects the outcome.
 */
package me.melvinor.smsgateway.glifix

import android.Manifest
import android.widget.EditText
import android.widget.TextView

import androidx.work.WorkInfo

import me.melvinor.smsgateway.Hosts
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.stubs.OdooStub

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PairingActivityTest : Hosts() {
    private fun open() = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
    /**
     * Reads the activity resumed now, not the one open() returned, so it still works after a
     * language change recreates the screen.
     */
    private fun texts() = resumed().views().filterIsInstance<TextView>().map { it.text.toString() }
    private val webhooks get() = app.getSharedPreferences("webhooks", 0).all

    @Test
    fun connectPairsWithOdooAndTheCloud() {
        odoo.cloud = true
        odoo.sims[1] = OdooStub.Setup("+391234567890", calls = true, credit = true)
        val activity = open()
        // Destructuring depends on field order: the first EditText is the server address and the
        // second the code.
        val (server, code) = activity.views().filterIsInstance<EditText>()
        server.setText(odoo.url)
        code.setText(odoo.issueCode())
        activity.click("Collega")
        // On valid input Collega empties the code field at once, before any sync runs; invalid
        // input keeps it, as the next test checks.
        assertEquals("", code.text.toString())
        run("glifix-pairing-sync")
        activity.click("Aggiorna")
        assertTrue(texts().any { it.startsWith("Stato: collegato, configurazione applicata") })
        val sim = SimProfiles(app).get(1)
        val gateway = GatewaySettings(app)
        assertEquals(11, sim.subscription)
        assertEquals(gateway.deviceId, sim.device)
        assertTrue(sim.validConnection() && sim.calls && sim.credit && sim.sending && gateway.enabled)
        // The expected webhook is odoo.url plus /glifix/sms/receive/ plus the last path segment of
        // sim.base, the link id; a base ending in /glifix/sms/calls/abc gives
        // .../glifix/sms/receive/abc.
        assertEquals(odoo.url + "/glifix/sms/receive/" + sim.base.substringAfterLast('/'),
            JSONObject(webhooks["Gateway/glifix-managed-sim-1"] as String).getString("url"))
        assertTrue(PairingStore(app).allowed() && SettingsHelper(app).autostart)
        for (work in listOf("glifix-pairing-periodic", "glifix-calls-periodic", "glifix-credit-periodic")) {
            assertFalse(work, state(work)!!.isFinished)
        }
    }

    @Test
    fun badInputShowsTheInvalidInputToastAndKeepsTheCode() {
        val activity = open()
        val (server, code) = activity.views().filterIsInstance<EditText>()
        // Each pair breaks one rule: an empty address, a plain http address, a five-digit code.
        for ((address, digits) in listOf("" to "123456", "http://localhost" to "123456", odoo.url to "12345")) {
            server.setText(address)
            code.setText(digits)
            activity.click("Collega")
            assertEquals("Verifica l’indirizzo HTTPS del server e il codice di 6 cifre", ShadowToast.getTextOfLatestToast())
            assertEquals(digits, code.text.toString())
        }
        assertFalse(PairingStore(app).enabled)
    }

    @Test
    fun permissionsButtonAsksForThePhonePermissions() {
        val activity = open()
        activity.click("Consenti permessi SIM, SMS e chiamate")
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun syncNowUpdatesTheStatusAndALanguageChangeRebuildsTheScreen() {
        pair()
        val activity = open()
        odoo.language = "en"
        odoo.languageRequested = "pt_BR"
        activity.click("Sincronizza ora")
        run("glifix-pairing-sync")
        // The language change destroys this activity and resumes a new one, so the test waits for
        // that switch before checking.
        waitFor { resumed() !== activity }
        assertTrue(activity.isDestroyed)
        assertEquals("en", SettingsHelper(app).language)
        assertTrue(texts().any { it.endsWith("Lingua richiesta pt_BR non disponibile: uso la lingua di riserva") })
    }

    @Test
    fun disconnectEndsThePairing() {
        odoo.cloud = true
        odoo.sims[1] = OdooStub.Setup("+391234567890", calls = true, credit = true)
        pair()
        val activity = open()
        activity.click("Scollega")
        waitFor { texts().contains("Stato: scollegato") }
        val sim = SimProfiles(app).get(1)
        val gateway = GatewaySettings(app)
        assertFalse(PairingStore(app).enabled || sim.calls || sim.credit || sim.sending || gateway.enabled)
        // Disconnecting turns every SIM feature off but keeps the SIM link itself valid, while
        // cloud credentials and webhooks are cleared.
        assertTrue(sim.validConnection())
        assertTrue(webhooks.isEmpty())
        assertNull(gateway.deviceId ?: gateway.username ?: gateway.password)
        assertEquals(WorkInfo.State.CANCELLED, state("glifix-pairing-periodic"))
    }
}
