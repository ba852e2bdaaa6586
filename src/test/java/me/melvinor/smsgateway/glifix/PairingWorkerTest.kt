/*
 * Calls PairingWorker.doWork directly after PairingStore.connectCode has stored a server and code,
 * then checks the returned Result against the status text and stored fields. odoo.failure picks
 * the HTTP status that every server request answers with.
 */
package me.melvinor.smsgateway.glifix

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder

import kotlinx.coroutines.runBlocking

import me.melvinor.smsgateway.Hosts
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.stubs.OdooStub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingWorkerTest : Hosts() {
    private val store get() = PairingStore(app)
    /**
     * runBlocking waits for the suspending doWork, so each call finishes before the asserts run.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<PairingWorker>(app).build().doWork() }

    @Test
    fun withoutTheCloudOdooSendsNoProfiles() {
        odoo.sims[1] = OdooStub.Setup("+391234567890", calls = true)
        store.connectCode(odoo.url, odoo.issueCode())
        assertEquals(Result.success(), work())
        assertEquals("Stato: collegato, nessuna SIM configurata in Odoo", store.status)
        assertTrue(store.allowed() && store.key.length == 64 && store.pendingCode.isEmpty())
        assertNull(GatewaySettings(app).deviceId)
        assertEquals(SimProfile(1), SimProfiles(app).get(1))
    }

    @Test
    fun httpFailuresEndAsTheCodeSays() {
        // 000000 was never issued, so enrollment is refused and pairing ends without a retry.
        store.connectCode(odoo.url, "000000")
        assertEquals(Result.success(), work())
        assertEquals("Stato: collegamento rifiutato da Odoo, genera un nuovo codice", store.status)
        assertTrue(store.pendingCode.isEmpty() && !store.allowed())

        store.connectCode(odoo.url, odoo.issueCode())
        odoo.failure = 429
        assertEquals(Result.success(), work())
        assertEquals("Stato: troppi tentativi, attendi e inserisci un nuovo codice", store.status)
        // HTTP 429 also ends with success and drops the code, but the pairing stays enabled; HTTP
        // 503 instead returns retry and keeps the code for the next run.
        assertTrue(store.pendingCode.isEmpty() && store.enabled)

        store.connectCode(odoo.url, odoo.issueCode())
        odoo.failure = 503
        assertEquals(Result.retry(), work())
        assertEquals("Stato: errore del server (HTTP 503), nuovo tentativo in corso", store.status)
        assertFalse(store.pendingCode.isEmpty())
    }
}
