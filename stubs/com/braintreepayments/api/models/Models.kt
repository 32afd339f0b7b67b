// Stand-in for Braintree's request and nonce models (a payment service, not served here): they keep what they are
// given.
package com.braintreepayments.api.models

import com.google.android.gms.wallet.TransactionInfo
import java.io.Serializable

open class PaymentMethodNonce(val nonce: String?)

class PayPalRequest(val amount: String?)

class GooglePaymentRequest : Serializable {
    var transactionInfo: TransactionInfo? = null
    var billingAddressRequired = false
    var googleMerchantId: String? = null

    fun transactionInfo(info: TransactionInfo) = apply { transactionInfo = info }
    fun billingAddressRequired(required: Boolean) = apply { billingAddressRequired = required }
    fun googleMerchantId(merchantId: String?) = apply { googleMerchantId = merchantId }
}

class ThreeDSecureRequest : Serializable {
    var amount: String? = null
    var versionRequested: String? = null

    fun amount(amount: String?) = apply { this.amount = amount }
    fun versionRequested(version: String) = apply { versionRequested = version }
}
