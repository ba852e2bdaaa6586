/*
 * Keeps the phone's key pair in the "device_key" preferences. ensureKey generates and stores both
 * halves once, under the object's lock, and returns the public half with the version.
 * getPrivateKey rebuilds the private key from its PKCS#8 bytes, but only for that same version.
 */
package me.melvinor.smsgateway.modules.device

import android.content.Context
import android.util.Base64

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The phone's RSA-2048 key pair, made on first use and kept in private preferences.
 */
class DeviceService(context: Context) {
    /**
     * keyVersion is what callers hand back to getPrivateKey to get the matching private key.
     */
    class DeviceKey(val publicKeyBase64: String, val keyVersion: Int)

    private val prefs = context.getSharedPreferences("device_key", Context.MODE_PRIVATE)

    /**
     * publicKeyBase64 is the X.509 DER encoding in Base64 without line breaks.
     */
    @Synchronized
    fun ensureKey(): DeviceKey {
        /**
         * Only the private entry is checked; both halves are written in one commit, so they are
         * stored together.
         */
        if (!prefs.contains("private")) {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            check(prefs.edit()
                .putString("public", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
                .putString("private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
                .commit())
        }
        /**
         * The !! holds because the public entry was stored in the same commit as the private one
         * checked above.
         */
        return DeviceKey(prefs.getString("public", null)!!, KEY_VERSION)
    }

    fun getPrivateKey(keyVersion: Int): PrivateKey? {
        // Any other version, or no stored key, gives null instead of throwing; CallsTest expects
        // null for version + 1.
        if (keyVersion != KEY_VERSION) return null
        val encoded = prefs.getString("private", null) ?: return null
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)))
    }

    private companion object {
        const val KEY_VERSION = 1
    }
}
