/*
 * Serves as the base for the Robolectric tests. Before each test it installs WorkManager's test
 * driver, creates fresh odoo and cloud hosts, adds a Koin single for cloud.client, installs two
 * SIMs and grants the phone permissions. Helpers let a test pair, run unique work until it
 * finishes or retries, pump the main looper until a condition holds, and find or click views.
 */
package me.melvinor.smsgateway

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

import java.util.concurrent.Executors

import me.melvinor.smsgateway.glifix.MissedCallsWorker
import me.melvinor.smsgateway.glifix.PairingStore
import me.melvinor.smsgateway.glifix.PairingWorker
import me.melvinor.smsgateway.stubs.CloudStub
import me.melvinor.smsgateway.stubs.OdooStub

import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The app as Robolectric starts it, with WorkManager's test driver, the Odoo and cloud stand-ins,
 * a SIM with subscription 11 in slot 1 and 22 in slot 2, and the phone permissions granted.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Hosts {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var odoo: OdooStub
    lateinit var cloud: CloudStub

    @Before
    fun startHosts() {
        // Work runs on one background thread while WorkManager's internal tasks run synchronously,
        // so run() still has to poll for completion.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(SynchronousExecutor()).build())
        odoo = OdooStub()
        cloud = CloudStub()
        // This single is added to the Koin context that App.onCreate started.
        loadKoinModules(module { single { cloud.client } })
        // sims maps list index to slot index, so slot 0 holds subscription 11 and slot 1 holds 22.
        sims(11, 22)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        // The call-log observer lives as long as the process; each test is a new process here.
        MissedCallsWorker::class.java.getDeclaredField("observer").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Replaces every active subscription; a call with no ids leaves no SIM active.
     */
    fun sims(vararg subscriptions: Int) = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        .setActiveSubscriptionInfos(*subscriptions.mapIndexed { slot, id ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo()
        }.toTypedArray())

    /** Pairs through the pairing work with the Odoo set up by the caller. */
    fun pair() {
        // Uses a fresh code from odoo, then runs the sync work by its unique name. The helper
        // returns only after that work has finished or been rescheduled.
        PairingStore(app).connectCode(odoo.url, odoo.issueCode())
        PairingWorker.sync(app)
        run("glifix-pairing-sync")
    }

    /** Runs the newest work under a unique name as its constraints and delay are met. */
    fun run(unique: String): WorkInfo {
        // Idling the main looper first lets work enqueued from posted callbacks be registered
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = WorkManager.getInstance(app)
        // last() picks the newest entry and throws NoSuchElementException when nothing was
        // enqueued under that name.
        val id = manager.getWorkInfosForUniqueWork(unique).get().last().id
        // Both the constraints and the initial delay are marked as met, so the work may run now
        // however it was scheduled.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setInitialDelayMet(id) }
        // Stops on a finished state or on a retry. A run that returned retry goes back to ENQUEUED
        // with runAttemptCount above zero.
        waitFor { manager.getWorkInfoById(id).get()!!.let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
        return manager.getWorkInfoById(id).get()!!
    }

    /** Runs the main looper until the condition holds, as the phone would meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 3000 rounds of 10 ms, about 30 seconds, before error() throws
        // IllegalStateException.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * Null when nothing has been enqueued under the name.
     */
    fun state(unique: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(unique).get().lastOrNull()?.state

    /** The screen on top, which a recreate() replaces. */
    fun resumed(): Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    fun Activity.views(): List<View> {
        // Depth-first, parent before children, starting at this window's decor view.
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
        return walk(window.decorView)
    }

    fun Activity.click(text: String) {
        // first throws NoSuchElementException if no button shows exactly that text. Idling
        // afterwards lets work posted by the click handler finish.
        views().filterIsInstance<Button>().first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
