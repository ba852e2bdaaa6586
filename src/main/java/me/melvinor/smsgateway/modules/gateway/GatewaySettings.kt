/*
 * Stores the gateway session in the private "gateway" preferences. Each setter commits
 * synchronously and throws through check() if the write fails. Writing null to a string property
 * reads back as null.
 */
package me.melvinor.smsgateway.modules.gateway

import android.content.Context

class GatewaySettings(context: Context) {
    private val prefs = context.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { check(prefs.edit().putBoolean("enabled", value).commit()) }
    /**
     * Read-only here; when no server_url is stored, the fixed default address is returned.
     */
    val serverUrl: String
        get() = prefs.getString("server_url", null) ?: "https://api.sms-gate.app/mobile/v1"
    var deviceId: String?
        get() = prefs.getString("device_id", null)
        set(value) { check(prefs.edit().putString("device_id", value).commit()) }
    var username: String?
        get() = prefs.getString("username", null)
        set(value) { check(prefs.edit().putString("username", value).commit()) }
    var password: String?
        get() = prefs.getString("password", null)
        set(value) { check(prefs.edit().putString("password", value).commit()) }
}
