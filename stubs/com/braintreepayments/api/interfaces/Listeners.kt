// Stand-in for Braintree's listener interfaces (a payment service, not served here).
package com.braintreepayments.api.interfaces

import com.braintreepayments.api.models.PaymentMethodNonce

interface BraintreeListener

interface PaymentMethodNonceCreatedListener : BraintreeListener {
    fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce)
}

interface BraintreeCancelListener : BraintreeListener {
    fun onCancel(requestCode: Int)
}
