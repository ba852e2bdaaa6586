// Stand-in for the phone's radio answering USSD requests on one subscription: Robolectric's
// TelephonyManager shadow has no USSD. Hand it in with
// ShadowTelephonyManager.setTelephonyManagerForSubscriptionId.
package me.melvinor.smsgateway.stubs

import android.content.Context
import android.os.Handler
import android.telephony.TelephonyManager

/**
 * Answers each request on the handler without the platform's CALL_PHONE permission check,
 * recording it in requests.
 */
class UssdStub(context: Context, private val balance: String) : TelephonyManager(context) {
    /** While set, every request fails with this failure code. */
    var failure: Int? = null
    val requests = mutableListOf<String>()

    override fun sendUssdRequest(ussdRequest: String, callback: UssdResponseCallback, handler: Handler) {
        requests += ussdRequest
        handler.post {
            val code = failure
            if (code != null) callback.onReceiveUssdResponseFailed(this, ussdRequest, code)
            else callback.onReceiveUssdResponse(this, ussdRequest, "Richiesta $ussdRequest: credito residuo $balance EUR")
        }
    }
}
