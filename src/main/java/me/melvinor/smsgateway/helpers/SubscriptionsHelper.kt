/*
 * Maps a 0-based SIM slot to its active subscription id through SubscriptionManager. The lint
 * check for the phone-state permission is suppressed, so callers are expected to already hold that
 * permission.
 */
package me.melvinor.smsgateway.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SubscriptionManager

object SubscriptionsHelper {
    /**
     * simSlotIndex is 0-based; null when no active SIM is in that slot.
     */
    @SuppressLint("MissingPermission")
    fun getSubscriptionId(context: Context, simSlotIndex: Int): Int? =
        (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
            .getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex)?.subscriptionId
}
