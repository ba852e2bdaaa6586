/*
 * Keeps the device's pairing with a server in private preferences, and every write is committed
 * synchronously inside check, so a failed write throws. connect (with a key) or connectCode (with
 * a pending code) turns pairing on and saves a one-time snapshot of the SIM profiles. The server
 * then calls applied to grant a time-limited lease, and invalidate zeroes that lease. allowed()
 * lets work through when pairing is off, or when PairingPolicy.lease accepts the stored lease
 * against the current uptime and boot count. disconnect zeroes the lease, turns off calls, credit
 * and sending on both SIM profiles, and forgets the key and code.
 */
package me.melvinor.smsgateway.glifix

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import java.util.UUID

import org.json.JSONArray

import me.melvinor.smsgateway.R

class PairingStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("glifix_pairing", Context.MODE_PRIVATE)
    val enabled get() = prefs.getBoolean("enabled", false)
    val server get() = prefs.getString("server", "") ?: ""
    val key get() = prefs.getString("key", "") ?: ""
    val revision get() = prefs.getString("revision", "") ?: ""
    val pendingCode get() = prefs.getString("pending_code", "") ?: ""
    fun clearPendingCode() { check(prefs.edit().remove("pending_code").commit()) }
    /**
     * The ID is created and stored on first read, so every later read returns the same value.
     */
    val installation get() = prefs.getString("installation", null) ?: UUID.randomUUID().toString().also { check(prefs.edit().putString("installation", it).commit()) }
    /**
     * Falls back to the not-connected text until some status has been written.
     */
    var status
        get() = prefs.getString("status", context.getString(R.string.glifix_pair_not_connected))!!
        set(v) { check(prefs.edit().putString("status", v).commit()) }
    /**
     * Re-pairing with the same normalized server is allowed while enabled. A different server is
     * rejected until disconnect clears enabled.
     */
    fun connect(server: String, key: String) {
        val normalized = PairingPolicy.server(server)
        require(PairingPolicy.key(key)) { "La chiave dispositivo deve contenere 64 caratteri" }
        require(!enabled || this.server == normalized) {
            "Scollega prima il collegamento attuale; le consegne in coda restano conservate"
        }
        // Taken only on the first pairing. Nothing here removes this entry, so later connects keep
        // the original snapshot.
        if (!prefs.contains("profiles_before_pairing")) {
            check(prefs.edit().putString(
                "profiles_before_pairing",
                JSONArray(SimProfiles(context).all().map { it.json() }).toString(),
            ).commit())
        }
        check(prefs.edit()
            .putBoolean("enabled", true)
            .putString("server", normalized)
            .putString("key", key)
            .remove("pending_code")
            .putLong("expires", 0)
            .putString("status", context.getString(R.string.glifix_pair_waiting))
            .commit())
    }
    /**
     * Unlike connect, this keeps any stored key. It saves the code for a later exchange and zeroes
     * the lease.
     */
    fun connectCode(server: String, code: String) {
        val normalized = PairingPolicy.server(server)
        require(PairingPolicy.code(code)) { "Inserisci il codice numerico di 6 cifre generato in Odoo" }
        require(!enabled || this.server == normalized) { "Scollega prima il server attuale" }
        if (!prefs.contains("profiles_before_pairing")) {
            check(prefs.edit().putString(
                "profiles_before_pairing",
                JSONArray(SimProfiles(context).all().map { it.json() }).toString(),
            ).commit())
        }
        check(prefs.edit().putBoolean("enabled", true).putString("server", normalized).putString("pending_code", code).putLong("expires", 0).putString("status", context.getString(R.string.glifix_pair_waiting)).commit())
    }
    fun invalidate() {
        check(prefs.edit().putLong("expires", 0).commit())
    }
    /**
     * Lease times use elapsedRealtime, which restarts from zero at boot, so the boot count is
     * stored with them. For example, seconds = 300 at now = 10_000 stores expires = 310_000.
     */
    fun applied(revision: String, seconds: Int) {
        require(PairingPolicy.revision(revision) && seconds in 60..1800)
        val now = SystemClock.elapsedRealtime()
        check(prefs.edit()
            .putString("revision", revision)
            .putLong("issued", now)
            .putLong("expires", now + seconds * 1000L)
            .putInt("boot", boot())
            .commit())
    }
    // Security gate: while paired, outbound work and credit checks require an
    // unexpired server lease. Local-only use without pairing is unaffected.
    fun allowed() = !enabled || PairingPolicy.lease(
        SystemClock.elapsedRealtime(),
        prefs.getLong("issued", -1),
        prefs.getLong("expires", 0),
        boot(),
        prefs.getInt("boot", -2),
    )
    /**
     * Lease first, then profiles, then flags. Server and revision stay stored, and once enabled is
     * false allowed() returns true for local use.
     */
    fun disconnect() {
        invalidate()
        val profiles = SimProfiles(context)
        profiles.saveAll(profiles.all().map {
            it.copy(calls = false, credit = false, sending = false)
        })
        check(prefs.edit()
            .remove("key")
            .remove("pending_code")
            .putBoolean("enabled", false)
            .putString("status", context.getString(R.string.glifix_pair_disconnected))
            .commit())
    }
    /**
     * Gives -1 below API 24 or when the setting is absent. The stored default of -2 therefore
     * never matches a boot value that was never saved.
     */
    private fun boot() = if (Build.VERSION.SDK_INT >= 24) Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) else -1
}
