// Stand-in for Braintree's drop-in UI (a payment service, not served here). DropInRequest keeps the options it is
// given and getIntent hands them to DropInActivity, which answers unpaid (RESULT_CANCELED); only a test's own call
// delivers a DropInResult with a nonce.
package com.braintreepayments.api.dropin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.braintreepayments.api.models.GooglePaymentRequest
import com.braintreepayments.api.models.PaymentMethodNonce
import com.braintreepayments.api.models.ThreeDSecureRequest
import java.io.Serializable

class DropInRequest : Serializable {
    var clientToken: String? = null
    var googlePaymentRequest: GooglePaymentRequest? = null
    var googlePaymentEnabled = true
    var collectDeviceData = false
    var threeDSecureRequest: ThreeDSecureRequest? = null
    var requestThreeDSecureVerification = false

    fun clientToken(clientToken: String?) = apply { this.clientToken = clientToken }
    fun googlePaymentRequest(request: GooglePaymentRequest) = apply { googlePaymentRequest = request }
    fun disableGooglePayment() = apply { googlePaymentEnabled = false }
    fun collectDeviceData(collect: Boolean) = apply { collectDeviceData = collect }
    fun threeDSecureRequest(request: ThreeDSecureRequest) = apply { threeDSecureRequest = request }
    fun requestThreeDSecureVerification(request: Boolean) = apply { requestThreeDSecureVerification = request }

    fun getIntent(context: Context): Intent =
        Intent(context, DropInActivity::class.java).putExtra(EXTRA_CHECKOUT_REQUEST, this)

    companion object {
        const val EXTRA_CHECKOUT_REQUEST = "com.braintreepayments.api.EXTRA_CHECKOUT_REQUEST"
    }
}

class DropInResult(val paymentMethodNonce: PaymentMethodNonce?, val deviceData: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paymentMethodNonce?.nonce)
        dest.writeString(deviceData)
    }

    companion object {
        const val EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT"
    }
}

class DropInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes at once with RESULT_CANCELED and no data. Braintree's DropInActivity shows its
        // payment screens and returns what the user chose.
        setResult(RESULT_CANCELED)
        finish()
    }
}
