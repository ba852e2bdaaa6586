/*
 * Stores the profiles for SIM slots 1 and 2 as JSON strings. It decides whether sending or credit
 * checks may use a slot: pairing must allow it, and the stored subscription must match the one the
 * phone reports for that slot right now.
 */
package me.melvinor.smsgateway.glifix

import android.content.Context

import me.melvinor.smsgateway.helpers.SubscriptionsHelper

import org.json.JSONObject

class SimProfiles(private val context: Context) {
    private val prefs = context.getSharedPreferences("glifix_sim_profiles", Context.MODE_PRIVATE)
    /**
     * Returns a default profile when nothing has been stored for the slot.
     */
    fun get(slot: Int): SimProfile {
        require(slot in 1..2)
        return prefs.getString("sim_$slot", null)?.let { SimProfile.from(JSONObject(it)) } ?: SimProfile(slot)
    }
    fun all() = (1..2).map { get(it) }
    /**
     * Slots not in the list keep their stored value. All writes go through one commit.
     */
    fun saveAll(profiles: List<SimProfile>) {
        require(profiles.map { it.slot }.distinct().size == profiles.size)
        val writer = prefs.edit()
        profiles.forEach {
            require(it.slot in 1..2)
            val previous = get(it.slot)
            // callsSince resets to the current time only when calls is turned on, or stays on
            // while the connection changes. For example, calls going from false to true gets a new
            // time, while turning calls off keeps the old one.
            val calls = if (!it.calls || previous.calls && previous.sameConnection(it)) {
                previous.callsSince
            } else {
                System.currentTimeMillis()
            }
            writer.putString("sim_${it.slot}", it.copy(callsSince = calls).json().toString())
        }
        check(writer.commit())
    }

    /**
     * Converts the 1-based slot to the helper's 0-based index. Any exception gives null.
     */
    fun subscription(slot: Int): Int? = try {
        SubscriptionsHelper.getSubscriptionId(context, slot - 1)
    } catch (_: Exception) { null }

    fun active(profile: SimProfile) = PairingStore(context).allowed() &&
        profile.subscription > 0 && subscription(profile.slot) == profile.subscription

    /**
     * slotIndex is 0-based here, and values outside 0..1 give no profile. The returned value is
     * the stored subscription, which must also equal expectedSubscription when one is given.
     */
    fun requireSending(slotIndex: Int?, expectedSubscription: Int? = null): Int {
        val profile = slotIndex?.takeIf { it in 0..1 }?.let { get(it + 1) }
        SimPolicy.requireSend(
            slotIndex,
            profile?.subscription ?: -1,
            slotIndex?.let { subscription(it + 1) },
            profile?.sending == true && PairingStore(context).allowed(),
        )
        check(expectedSubscription == null || profile?.subscription == expectedSubscription) {
            "SIM changed during sending"
        }
        return profile!!.subscription
    }

    /**
     * Keeps the profiles that have a complete connection and that SimPolicy allows for a credit
     * query, given their flag, pairing state and live subscription.
     */
    fun creditLinks() = all().filter {
        it.validConnection() && SimPolicy.mayQueryCredit(
            it.credit && PairingStore(context).allowed(),
            it.subscription,
            subscription(it.slot),
        )
    }
}
