// Stand-in for Braintree's PayPal flow (a payment service, not served here). BraintreeFragment refuses a blank
// authorization; PayPal answers unpaid (cancel) unless a test's own call has set paidNonce.
package com.braintreepayments.api

import android.app.Activity
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalRequest
import com.braintreepayments.api.models.PaymentMethodNonce

class BraintreeFragment private constructor() {
    private val listeners = ArrayList<BraintreeListener>()

    fun addListener(listener: BraintreeListener) {
        listeners.add(listener)
    }

    internal fun postResult(nonce: PaymentMethodNonce?) = listeners.forEach {
        if (nonce != null && it is PaymentMethodNonceCreatedListener) it.onPaymentMethodNonceCreated(nonce)
        if (nonce == null && it is BraintreeCancelListener) it.onCancel(PayPal.REQUEST_CODE)
    }

    companion object {
        @JvmStatic
        fun newInstance(activity: Activity, authorization: String?): BraintreeFragment {
            require(!authorization.isNullOrBlank()) { "Authorization provided is invalid: $authorization" }
            return BraintreeFragment()
        }
    }
}

object PayPal {
    const val REQUEST_CODE = 13591
    var paidNonce: PaymentMethodNonce? = null

    /**
     * Answers at once, on the calling thread, from paidNonce. Braintree's PayPal instead switches
     * to a browser or the PayPal app and reports back later.
     */
    @JvmStatic
    fun requestOneTimePayment(fragment: BraintreeFragment, request: PayPalRequest) = fragment.postResult(paidNonce)
}
