/*
 * Holds one SIM slot's connection settings and feature flags as an immutable value, and converts
 * it to and from the JSON that SimProfiles stores.
 */
package me.melvinor.smsgateway.glifix

import org.json.JSONObject

data class SimProfile(
    val slot: Int,
    val subscription: Int = -1,
    val number: String = "",
    val base: String = "",
    val token: String = "",
    val device: String = "",
    val calls: Boolean = false,
    val credit: Boolean = false,
    val sending: Boolean = false,
    val callsSince: Long = 0,
) {
    companion object {
        /**
         * Only slot is required. Missing strings become empty, flags become false, and callsSince
         * becomes 0.
         */
        fun from(j: JSONObject) = SimProfile(
            slot = j.getInt("slot"),
            subscription = j.optInt("subscription", -1),
            number = j.optString("number"), base = j.optString("base"),
            token = j.optString("token"), device = j.optString("device"),
            calls = j.optBoolean("calls"), credit = j.optBoolean("credit"),
            sending = j.optBoolean("sending"),
            callsSince = j.optLong("calls_since"),
        )
    }
    fun json() = JSONObject()
        .put("slot", slot).put("subscription", subscription).put("number", number)
        .put("base", base).put("token", token).put("device", device)
        .put("calls", calls).put("credit", credit).put("sending", sending)
        .put("calls_since", callsSince)

    /**
     * Ignores number, the flags and callsSince. SimProfiles.saveAll uses it to decide whether to
     * keep the calls start time.
     */
    fun sameConnection(other: SimProfile) =
        slot == other.slot && subscription == other.subscription &&
            base == other.base && token == other.token && device == other.device

    /**
     * token must be 1–512 printable ASCII characters with no space. device may be 1–256 characters
     * with no control characters or DEL. subscription must be positive.
     */
    fun validConnection() = SimPolicy.validBase(base) && token.length in 1..512 &&
        token.all { it in '!'..'~' } && device.length in 1..256 &&
        device.all { it.code >= 32 && it != '\u007F' } && subscription > 0
}
