/*
 * Builds the app's shared service graph in Koin when the Application is created, and gives
 * WorkManager its configuration. Each single is built on the first request for its type and then
 * shared for the life of the process. GatewayService receives the GatewaySettings and OkHttpClient
 * singles, and OrchestratorService receives the SettingsHelper single, so every holder of one of
 * these sees the same preferences-backed object.
 */
package me.melvinor.smsgateway

import android.app.Application

import androidx.work.Configuration

import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.device.DeviceService
import me.melvinor.smsgateway.modules.gateway.GatewayService
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import me.melvinor.smsgateway.modules.webhooks.WebHooksService
import me.melvinor.smsgateway.modules.webhooks.WebhooksSettings

import okhttp3.OkHttpClient

import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class App : Application(), Configuration.Provider {
    /**
     * WorkManager starts on demand from this configuration.
     */
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // A fresh start, so the singles always belong to this Application.
        stopKoin()
        startKoin {
            modules(module {
                single { OkHttpClient() }
                single { SettingsHelper(this@App) }
                single { GatewaySettings(this@App) }
                // get() resolves each argument by its parameter type, so the definitions may be
                // listed in any order.
                single { GatewayService(get(), get()) }
                single { OrchestratorService(get()) }
                single { WebHooksService(this@App) }
                single { WebhooksSettings(this@App) }
                single { DeviceService(this@App) }
            })
        }
    }
}
