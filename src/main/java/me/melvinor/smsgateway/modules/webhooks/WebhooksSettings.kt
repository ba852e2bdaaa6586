/*
 * Keeps the webhook signing key in the private "webhooks_settings" preferences as 64 lowercase hex
 * characters, two per random byte. If the first save fails, check() throws and no key is returned.
 */
package me.melvinor.smsgateway.modules.webhooks

import android.content.Context

import java.security.SecureRandom

class WebhooksSettings(context: Context) {
    private val prefs = context.getSharedPreferences("webhooks_settings", Context.MODE_PRIVATE)

    /**
     * Made on the first read from 32 random bytes and kept, so later reads return the same key.
     */
    val signingKey: String
        get() = prefs.getString("signing_key", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
            .also { check(prefs.edit().putString("signing_key", it).commit()) }
}
