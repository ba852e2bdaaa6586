/*
 * Starts the app's three background jobs in a fixed sequence: pairing first, then missed calls,
 * then credit.
 */
package me.melvinor.smsgateway.modules.orchestrator

import android.content.Context

import me.melvinor.smsgateway.glifix.CreditBridge
import me.melvinor.smsgateway.glifix.MissedCallsWorker
import me.melvinor.smsgateway.glifix.PairingWorker
import me.melvinor.smsgateway.helpers.SettingsHelper

class OrchestratorService(private val settings: SettingsHelper) {
    /**
     * Starts the background work; an automatic start (after boot) only when autostart is on.
     */
    fun start(context: Context, autostart: Boolean) {
        // A call with true, as BootReceiver makes, returns early unless the stored autostart
        // setting is on. A call with false always goes on to schedule the jobs.
        if (autostart && !settings.autostart) return
        PairingWorker.schedule(context)
        MissedCallsWorker.start(context)
        CreditBridge.schedule(context)
    }
}
