/*
 * Drives CreditBridge on a paired phone whose subscription 11 answers USSD with a fixed reply. The
 * tests check the journal preferences the worker leaves behind and the results sent back to odoo.
 * Setup enables cloud mode, grants credit to sims entry 1, pairs, and builds a link from the
 * gateway device id, subscription 11 and the installation.
 */
package me.melvinor.smsgateway.glifix

import android.telephony.TelephonyManager

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestWorkerBuilder

import java.util.UUID
import java.util.concurrent.Executors

import me.melvinor.smsgateway.Hosts
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.stubs.OdooStub
import me.melvinor.smsgateway.stubs.UssdStub

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CreditBridgeTest : Hosts() {
    /**
     * The worker's own preference file, read directly to see the in-flight entry, the results, the
     * conflicts and the busy mark.
     */
    private val journal get() = app.getSharedPreferences("glifix_credit_journal", 0)
    private lateinit var ussd: UssdStub
    private lateinit var link: OdooStub.Link

    @Before
    fun paired() {
        ussd = UssdStub(app, "5,00")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForSubscriptionId(11, ussd)
        odoo.cloud = true
        odoo.sims[1] = OdooStub.Setup("+391234567890", credit = true)
        pair()
        link = odoo.link(GatewaySettings(app).deviceId!!, 11, 1, PairingStore(app).installation)
    }

    private fun work(): Result {
        // Runs one worker pass directly, outside any scheduling, and pumps the looper until the
        // future completes.
        val future = TestWorkerBuilder<CreditBridge>(app, Executors.newSingleThreadExecutor()).build().startWork()
        waitFor { future.isDone }
        return future.get()
    }

    @Test
    fun aCreditRequestRunsOnTheRadioAndItsResultReachesOdoo() {
        // The job takes the scheduled route: sync enqueues the unique work and run lets it
        // execute.
        odoo.queueCredit(link, "*123#")
        CreditBridge.sync(app)
        assertEquals(WorkInfo.State.SUCCEEDED, run("glifix-credit-now").state)
        val result = odoo.results.single()
        assertEquals("success", result.getString("status"))
        assertEquals("Richiesta *123#: credito residuo 5,00 EUR", result.getString("text"))
        assertEquals(result.toString(), journal.getString("last_result_1", null))
        // After success, neither an in-flight entry nor a busy mark remains, and the last result
        // is kept for the link under last_result_1.
        assertFalse(journal.contains("journal") || journal.contains("radio_busy_until"))
    }

    @Test
    fun jobsThatMayNotRunReportTheirError() {
        // Three jobs fail in different ways: one already expired, one code without the closing #
        // that validCreditCode requires, and one valid but met by a radio failure. Each pass
        // handles one job.
        odoo.queueCredit(link, "*123#", expiresAt = System.currentTimeMillis() - 1000)
        odoo.queueCredit(link, "*12")
        odoo.queueCredit(link, "*124#")
        ussd.failure = TelephonyManager.USSD_RETURN_FAILURE
        repeat(3) { assertEquals(Result.success(), work()) }
        assertEquals(listOf("expired_before_execution", "invalid_job", "ussd_failed"), odoo.results.map { it.getString("error_code") })
        // Only the valid job reached the radio; the expired and malformed ones never did.
        assertEquals(listOf("*124#"), ussd.requests)
    }

    @Test
    fun anInterruptedJobIsReportedUnknownAndAConflictKept() {
        // Builds by hand the state a pass leaves if it stops mid-call: a journal entry whose stage
        // is executing.
        val job = JSONObject().put("job_id", UUID.randomUUID().toString()).put("claim_token", "a".repeat(64))
            .put("device_id", link.device).put("subscription_id", 11).put("sim_slot", 1).put("ussd_code", "*123#")
        val entry = JSONObject().put("link", SimProfiles(app).get(1).json()).put("job", job).put("stage", "executing")
        journal.edit().putString("journal", entry.toString()).commit()
        // Only a claimed stage may execute, so the worker reports execution_unknown, keeps the
        // result under conflict_ plus the job id, clears the journal and never dials again.
        assertEquals(Result.success(), work())
        val kept = JSONObject(journal.getString("conflict_${job.getString("job_id")}", null)!!)
        assertEquals("execution_unknown", kept.getJSONObject("result").getString("error_code"))
        assertFalse(journal.contains("journal"))
        assertTrue(ussd.requests.isEmpty())
    }

    @Test
    fun aBusyRadioClaimsNothing() {
        odoo.queueCredit(link, "*123#")
        // A busy mark one minute ahead makes the pass return retry before claiming anything. Once
        // the mark is removed, the same job runs.
        journal.edit().putLong("radio_busy_until", System.currentTimeMillis() + 60_000).commit()
        assertEquals(Result.retry(), work())
        assertTrue(ussd.requests.isEmpty())
        journal.edit().remove("radio_busy_until").commit()
        assertEquals(Result.success(), work())
        assertEquals(listOf("*123#"), ussd.requests)
    }
}
