/*
 * Wraps the private "settings" preferences with one typed property per value. Setters write with
 * commit(), which blocks until the value is stored, and check() turns a failed write into
 * IllegalStateException.
 */
package me.melvinor.smsgateway.helpers

import android.content.Context

class SettingsHelper(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The app's language tag; empty until one is set, which keeps the system language.
     */
    var language: String
        get() = prefs.getString("language", "") ?: ""
        set(value) { check(prefs.edit().putString("language", value).commit()) }

    /**
     * Whether the background work starts again after a reboot.
     */
    var autostart: Boolean
        get() = prefs.getBoolean("autostart", false)
        set(value) { check(prefs.edit().putBoolean("autostart", value).commit()) }
}
