/*
 * When boot completes, asks the OrchestratorService held by Koin for an automatic start; every
 * other broadcast action is ignored.
 */
package me.melvinor.smsgateway.modules.orchestrator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class BootReceiver : BroadcastReceiver(), KoinComponent {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) get<OrchestratorService>().start(context, true)
    }
}
