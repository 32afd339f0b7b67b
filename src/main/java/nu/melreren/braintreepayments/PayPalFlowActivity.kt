package nu.melreren.braintreepayments

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalRequest
import com.braintreepayments.api.models.PaymentMethodNonce

/**
 * Asks Braintree's PayPal for a one-time payment of the "amount" extra, authorised by the "clientToken" extra, and
 * finishes with the outcome BraintreepaymentsPlugin reads under PAYPAL_REQUEST_CODE: RESULT_OK with "nonce",
 * RESULT_CANCELED, or RESULT_ERROR with "ErrorMessage".
 */
class PayPalFlowActivity : Activity(), PaymentMethodNonceCreatedListener, BraintreeCancelListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A token that Braintree can't read throws here and is reported as an error.
            val braintreeFragment = BraintreeFragment.newInstance(this, intent.getStringExtra("clientToken"))
            braintreeFragment.addListener(this)
            PayPal.requestOneTimePayment(braintreeFragment, PayPalRequest(intent.getStringExtra("amount")))
        } catch (e: Exception) {
            setResult(RESULT_ERROR, Intent().putExtra("ErrorMessage", e.message))
            finish()
        }
    }

    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce) {
        setResult(RESULT_OK, Intent().putExtra("nonce", paymentMethodNonce.nonce))
        finish()
    }

    override fun onCancel(requestCode: Int) {
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val RESULT_ERROR = -2
    }
}
