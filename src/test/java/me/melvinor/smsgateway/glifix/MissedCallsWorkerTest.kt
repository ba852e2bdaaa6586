/*
 * Tests the missed-call worker with a call-log provider and two phone accounts tied to
 * subscriptions 11 and 22. odoo is set up so that only sims entry 1 takes calls. Each test inserts
 * missed calls and then checks what odoo received, the status text in glifix_calls_status and the
 * local queue counts.
 */
package me.melvinor.smsgateway.glifix

import android.content.ComponentName
import android.content.ContentValues
import android.provider.CallLog
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestWorkerBuilder

import java.util.concurrent.Executors

import me.melvinor.smsgateway.Hosts
import me.melvinor.smsgateway.stubs.CallLogStub
import me.melvinor.smsgateway.stubs.OdooStub

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MissedCallsWorkerTest : Hosts() {
    /**
     * Both phone accounts are registered under this component, and each inserted call names it, so
     * the worker can match a call to its account.
     */
    private val component = ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService")
    private val status get() = app.getSharedPreferences("glifix_calls_status", 0).getString("status", null)

    @Before
    fun phone() {
        Robolectric.setupContentProvider(CallLogStub::class.java, CallLog.AUTHORITY)
        // Account sim1 maps to subscription 11 and sim2 to 22, the same SIMs that Hosts installs.
        for ((account, subscription) in listOf("sim1" to 11, "sim2" to 22)) {
            val handle = PhoneAccountHandle(component, account)
            app.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(
                PhoneAccount.builder(handle, account).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneAccountHandleSubscriptionId(handle, subscription)
        }
        odoo.cloud = true
        odoo.sims[1] = OdooStub.Setup("+391234567890", calls = true)
        odoo.sims[2] = OdooStub.Setup("+391234567891")
    }

    /**
     * Every inserted row is of MISSED_TYPE; the date defaults to the current time.
     */
    private fun call(number: String, account: String, date: Long = System.currentTimeMillis()) =
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.DATE, date); put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
            put(CallLog.Calls.PHONE_ACCOUNT_ID, account); put(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, component.flattenToString())
        })

    /**
     * Calls doWork directly and synchronously, without going through scheduling.
     */
    private fun work() = TestWorkerBuilder<MissedCallsWorker>(app, Executors.newSingleThreadExecutor()).build().doWork()

    @Test
    fun aMissedCallReachesTheOdooLinkOfItsSim() {
        pair()
        call("+393331112222", "sim1")
        // The call reaches odoo through the scheduled unique work, not through a direct doWork
        // call.
        assertEquals(WorkInfo.State.SUCCEEDED, run("glifix-calls-now").state)
        val delivered = odoo.calls.single()
        assertEquals("+393331112222", delivered.getString("sender"))
        assertEquals(11, delivered.getInt("subscription_id"))
        assertEquals("Chiamate: inviate 1, in attesa 0, SIM da identificare 0, da verificare 0", status)
    }

    @Test
    fun callsThatCannotBeSentAreBlockedIgnoredOrKeptPending() {
        pair()
        // Five calls: an empty number, a call on the SIM without call rights, an unknown account,
        // a zero date, and a valid call made while odoo answers 500.
        call("", "sim1")
        call("+393331112222", "sim2")
        call("+393331112223", "unknown")
        call("+393331112224", "sim1", date = 0)
        odoo.failure = 500
        call("+393331112225", "sim1")
        // The valid call is still pending, so the first pass returns retry.
        assertEquals(Result.retry(), work())
        assertEquals("Chiamate: inviate 0, in attesa 1, SIM da identificare 1, da verificare 1", status)
        odoo.failure = null
        // With the failure cleared, only the pending valid call reaches odoo. The local queue
        // keeps one call each as ignored, blocked and unresolved.
        assertEquals(Result.success(), work())
        assertEquals(listOf("+393331112225"), odoo.calls.map { it.getString("sender") })
        CallQueue(app).use { queue -> assertEquals(listOf(1L, 1L, 1L), listOf("ignored", "blocked", "unresolved").map(queue::count)) }
    }

    @Test
    fun nothingLeavesWithoutALease() {
        pair()
        // Invalidating the pairing removes the lease, so the pass retries, sends nothing and
        // switches its status to the sync notice.
        PairingStore(app).invalidate()
        call("+393331112222", "sim1")
        assertEquals(Result.retry(), work())
        assertEquals("Chiamate: sincronizzare la configurazione Glifix; le consegne in coda sono conservate", status)
        assertEquals(0, odoo.calls.size)
    }
}
