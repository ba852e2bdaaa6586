/*
 * Drives SimSettingsActivity through reading the Android identity, saving, syncing, refreshing
 * outcomes and copying the summary. Its form has four EditText fields per SIM (number, base
 * address, device, token) plus per-SIM switches. Links come from odoo.link, so their token and
 * device match what the server checks on calls and credit requests. Tests start by tapping a Leggi
 * identità button, since the save rules compare the form with the identity that was read.
 */
package me.melvinor.smsgateway.glifix

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.work.WorkInfo

import me.melvinor.smsgateway.Hosts
import me.melvinor.smsgateway.stubs.UssdStub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SimSettingsActivityTest : Hosts() {
    /**
     * Built lazily, so each test gets its own activity on first use, after any setup it does
     * beforehand.
     */
    private val activity by lazy { Robolectric.buildActivity(SimSettingsActivity::class.java).setup().get() }
    private val fields get() = activity.views().filterIsInstance<EditText>()
    private val switches get() = activity.views().filterIsInstance<Switch>()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /** Fills SIM 1 (0-based index 0) or SIM 2 with a link of the Odoo stand-in. */
    private fun fill(index: Int, number: String, base: String, device: String = "device-1", token: String = "token-1") {
        // drop(4 * index) skips the other SIM's fields, so index 1 writes the fifth to eighth; zip
        // stops after the four values.
        for ((field, value) in fields.drop(4 * index).zip(listOf(number, base, device, token))) field.setText(value)
    }

    @Test
    fun readingTheIdentityShowsItAndClearsTheSwitchesOfAnotherSim() {
        activity.click("Leggi identità SIM 1")
        assertTrue(activity.views().filterIsInstance<TextView>().any { it.text == "Identità Android: 11 · slot 1" })
        // After a read, the first two switches (calls and credit) are off and the third, sending,
        // is on.
        assertEquals(listOf(false, false, true), switches.take(3).map { it.isChecked })
        switches.take(2).forEach { it.isChecked = true }
        // The host now reports subscription 33, so rereading SIM 1 finds a new identity and clears
        // all three switches.
        sims(33)
        activity.click("Leggi identità SIM 1")
        assertEquals(listOf(false, false, false), switches.take(3).map { it.isChecked })
        activity.click("Leggi identità SIM 2")
        assertEquals("SIM non disponibile: controlla i permessi e lo slot.", toast)
    }

    @Test
    fun saveKeepsTheSimsAndSchedulesTheirWork() {
        val link = odoo.link("device-1", 11, 1)
        activity.click("Leggi identità SIM 1")
        // The base gets a trailing slash, which the saved profile no longer has.
        fill(0, "+391234567890", link.base + "/", link.device, link.token)
        switches.take(2).forEach { it.isChecked = true }
        activity.click("Salva impostazioni")
        assertTrue(toast.startsWith("Impostazioni salvate."))
        assertEquals(SimProfile(1, 11, "+391234567890", link.base, link.token, link.device, calls = true, credit = true, sending = true),
            SimProfiles(app).get(1).copy(callsSince = 0))
        assertFalse(state("glifix-calls-periodic")!!.isFinished || state("glifix-credit-periodic")!!.isFinished)
    }

    @Test
    fun saveRefusesEachBrokenRuleAndKeepsNothing() {
        val link = odoo.link("device-1", 11, 1)
        activity.click("Leggi identità SIM 1")
        activity.click("Leggi identità SIM 2")
        val cases = listOf(
            { fill(0, "391234567", link.base) } to "SIM 1: verificare il numero internazionale",
            { fill(0, "", "http://localhost/calls"); switches[1].isChecked = true } to
                "SIM 1: completare indirizzo HTTPS, token e identificativo Odoo",
            { fill(0, "", link.base); fill(1, "", link.base); switches[4].isChecked = true } to
                "Le due SIM devono avere collegamenti Odoo distinti",
            { sims(11, 33) } to "SIM 2: leggere e verificare l’identità Android attiva",
            { PairingStore(app).connectCode(odoo.url, "123456") } to
                "Questo telefono è configurato da Odoo. Modifica le SIM in Smartphone Glifix e sincronizza.",
        )
        // Cases run in order and keep their edits, so each one starts from the fields and state
        // the previous left. The third reuses one base for both SIMs, and the last stores a
        // pairing code, after which the screen refuses edits as managed by Odoo.
        for ((change, message) in cases) {
            change()
            activity.click("Salva impostazioni")
            assertEquals(message, toast)
        }
        // Every refusal saved nothing: both SIMs are still at their defaults.
        assertEquals(listOf(SimProfile(1), SimProfile(2)), SimProfiles(app).all())
    }

    @Test
    fun syncRunsTheWorkNowAndRefreshShowsTheOutcomes() {
        val link = odoo.link("device-1", 11, 1)
        // USSD requests on subscription 11 are answered with a balance of 5,00.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java))
            .setTelephonyManagerForSubscriptionId(11, UssdStub(app, "5,00"))
        activity.click("Leggi identità SIM 1")
        fill(0, "+391234567890", link.base, link.device, link.token)
        switches[1].isChecked = true
        activity.click("Salva impostazioni")
        odoo.queueCredit(link, "*123#")
        // Sync queues glifix-calls-now and glifix-credit-now, which the test then runs itself,
        // while the periodic calls work stays scheduled.
        activity.click("Sincronizza con Odoo")
        assertFalse(state("glifix-calls-periodic")!!.isFinished)
        assertEquals(WorkInfo.State.SUCCEEDED, run("glifix-calls-now").state)
        assertEquals(WorkInfo.State.SUCCEEDED, run("glifix-credit-now").state)
        activity.click("Aggiorna esiti")
        val outcome = activity.views().filterIsInstance<TextView>().map { it.text.toString() }.last { it.startsWith("Chiamate") }
        // No calls are in the log, so every call counter is 0, and the queued *123# job shows the
        // 5,00 balance.
        assertTrue(outcome, outcome.startsWith("Chiamate: inviate 0, in attesa 0, SIM da identificare 0, da verificare 0\n\nSincronizzazione credito completata\n\nSIM 1 · "))
        assertTrue(outcome, outcome.contains("\nRichiesta *123#: credito residuo 5,00 EUR\n"))
    }

    @Test
    fun copiedSummaryLeavesOutTokenAddressAndDevice() {
        val link = odoo.link("device-1", 11, 1)
        SimProfiles(app).saveAll(listOf(SimProfile(1, 11, "+391234567890", link.base, link.token, link.device, credit = true)))
        activity.click("Copia riepilogo per il PC")
        val text = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Glifix SMS 1.78.1-glifix.1.build100072\n" +
            "SIM 1 · numero +391234567890 · Android 11 · chiamate false · credito true · invio false\n" +
            "SIM 2 · numero da confermare · Android -1 · chiamate false · credito false · invio false", text)
        // No token, base address or device id may appear anywhere in the copied text.
        assertFalse(listOf(link.token, link.base, link.device).any { it in text })
    }

    @Test
    fun permissionButtonsAskForSimCallsAndCredit() {
        activity.click("Consenti lettura SIM e chiamate")
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.click("Consenti consultazione credito")
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
