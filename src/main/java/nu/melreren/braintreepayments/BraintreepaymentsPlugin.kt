/*
 * Connects a Flutter method channel to Braintree's Drop-In UI and to a separate PayPal activity,
 * and sends the result back to Dart. Each call stores its arguments in shared fields, launches an
 * activity for result under one of two request codes, and keeps the channel result.
 * onActivityResult then uses the request code to choose how to build a status/message/nonce map,
 * and replies through that stored result. onAttachedToActivity must have run before any call,
 * because the launching Activity is only assigned there.
 */
package nu.melreren.braintreepayments

import android.app.Activity
import android.content.Intent

import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.GooglePaymentRequest
import com.braintreepayments.api.models.ThreeDSecureRequest
import com.google.android.gms.wallet.TransactionInfo
import com.google.android.gms.wallet.WalletConstants

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class BraintreepaymentsPlugin: FlutterPlugin, MethodChannel.MethodCallHandler,
        PluginRegistry.ActivityResultListener,  ActivityAware {

    /**
     * Assigned only in onAttachedToActivity, which reattachment also calls; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    private lateinit var channel : MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the name used on the Dart side, or calls never arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "braintreepayments")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * The pending reply for the latest call. Each new call overwrites it, and it stays set after a
     * reply has been sent.
     */
    var activeResult: MethodChannel.Result? = null
    /**
     * These fields carry arguments from onMethodCall to payNow, enableGooglePay and
     * startPayPalFlow, so each call reconfigures the state that the next launch reads.
     */
    var clientToken: String? = ""
    var amount: String? = ""
    var inSandbox = false
    var googleMerchantId: String? = ""
    var enableGooglePay = false
    var threeDs2 = false
    var collectDeviceData = false
    var payPalFlow: String? = ""
    /**
     * Rebuilt for every handled activity result, so keys such as nonce from an earlier reply are
     * not carried into a later one.
     */
    var map = hashMapOf<String, String?>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result){

        if(call.method == "showDropIn"){

            activeResult = result

            clientToken = call.argument("clientToken")
            amount = call.argument("amount")
            // The Boolean arguments are required: a missing key throws a NullPointerException
            // before payNow runs, and no reply is sent.
            inSandbox = call.argument<Boolean>("inSandbox")!!
            googleMerchantId = call.argument("googleMerchantId")
            enableGooglePay = call.argument<Boolean>("enableGooglePay")!!
            threeDs2 = call.argument<Boolean>("threeDs2")!!
            collectDeviceData = call.argument<Boolean>("collectDeviceData")!!

            payNow()

        }else if(call.method == "startPayPalFlow"){

            activeResult = result

            clientToken = call.argument("clientToken")
            amount = call.argument("amount")
            payPalFlow = call.argument("payPalFlow")

            startPayPalFlow()

        }
        else{
            result.notImplemented()
        }

    }

    private fun payNow(){

        // Braintree Drop In
        val dropInRequest = DropInRequest()
                .clientToken(clientToken)

        // With Google Pay off, it is explicitly disabled rather than left at the Drop-In default.
        if (enableGooglePay) {
            enableGooglePay(dropInRequest)
        } else {
            dropInRequest.disableGooglePayment()
        }

        if (collectDeviceData) {
            dropInRequest.collectDeviceData(true)
        }

        // The 3-D Secure request reuses the same amount string, asks for protocol version "2", and
        // turns verification on in the Drop-In flow.
        if (threeDs2) {
            dropInRequest.threeDSecureRequest(ThreeDSecureRequest()
                    .amount(amount)
                    .versionRequested("2"))
            dropInRequest.requestThreeDSecureVerification(true)
        }

        // REQUEST_CODE is how onActivityResult recognises the Drop-In outcome.
        activity.startActivityForResult(dropInRequest.getIntent(activity), REQUEST_CODE)
    }

    private fun startPayPalFlow(){

        // Only the client token and amount are passed to the PayPal activity.
        val intent = Intent(activity, PayPalFlowActivity::class.java)

        intent.putExtra("clientToken", clientToken)
        intent.putExtra("amount", amount)
        activity.startActivityForResult(intent, PAYPAL_REQUEST_CODE)
    }

    private fun enableGooglePay(dropInRequest: DropInRequest) {
        // Both branches charge the amount in SEK with a final price status and require a billing
        // address. Only the non-sandbox request adds the Google merchant id. amount!! throws if no
        // amount was sent.
        if (inSandbox) {
            dropInRequest.googlePaymentRequest(GooglePaymentRequest()
                    .transactionInfo(TransactionInfo.newBuilder()
                            .setTotalPrice(amount!!)
                            .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                            .setCurrencyCode("SEK")
                            .build())
                    .billingAddressRequired(true))
        } else {
            dropInRequest.googlePaymentRequest(GooglePaymentRequest()
                    .transactionInfo(TransactionInfo.newBuilder()
                            .setTotalPrice(amount!!)
                            .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                            .setCurrencyCode("SEK")
                            .build())
                    .billingAddressRequired(true)
                    .googleMerchantId(googleMerchantId))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {

        // With no pending call, false is returned, so other registered listeners can handle the
        // result.
        if (activeResult != null){
            map = hashMapOf()
            if (requestCode == REQUEST_CODE) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val result = data?.getParcelableExtra<DropInResult>(DropInResult.EXTRA_DROP_IN_RESULT)
                        val deviceData = result?.deviceData

                        // The nonce comes from the DropInResult parcelable. An empty string is
                        // reported as a failure, not as a success with a blank nonce.
                        val nonce = result?.paymentMethodNonce!!.nonce
                        if (nonce.isNullOrEmpty()) {
                            map["status"] = "fail"
                            map["message"] = "Payment Nonce is Empty."
                            activeResult!!.success(map)
                            return true
                        } else {
                            map["status"] = "success"
                            map["message"] = "Payment Nonce is ready."
                            map["nonce"] = nonce
                            map["deviceData"] = deviceData
                            activeResult!!.success(map)
                            return true
                        }
                    }

                    // A cancelled Drop-In is still delivered through success(), with status
                    // "fail", so the Dart side checks the status key rather than catching an
                    // error.
                    Activity.RESULT_CANCELED -> {
                        map["status"] = "fail"
                        map["message"] = "User canceled the Payment"
                        activeResult!!.success(map)
                        return true
                    }

                    else -> {
                        // Any result code other than OK or CANCELED reads the error from the
                        // Drop-In error extra as an Exception, and its message becomes the reply
                        // message.
                        val error = data?.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR") as Exception
                        map["status"] = "fail"
                        map["message"] = error.message
                        activeResult!!.success(map)
                        return true
                    }
                }
            }else if (requestCode == PAYPAL_REQUEST_CODE) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // The PayPal activity returns the nonce as a plain "nonce" string extra,
                        // with no device data.
                        val nonce = data?.extras?.getString("nonce")
                        map["status"] = "success"
                        map["message"] = "Payment Nonce is ready."
                        map["nonce"] = nonce
                        activeResult!!.success(map)

                        return true
                    }
                    Activity.RESULT_CANCELED -> {
                        map["status"] = "fail"
                        map["message"] = "User canceled the Payment"
                        activeResult!!.success(map)
                        return true
                    }

                    // PayPalFlowActivity's own error code carries its text in the "ErrorMessage"
                    // extra.
                    PayPalFlowActivity.RESULT_ERROR -> {

                        val errorString = data?.extras?.getString("ErrorMessage")
                        map["status"] = "fail"
                        map["message"] = errorString
                        activeResult!!.success(map)

                        return true
                    }
                    else -> {
                        // Unknown PayPal result codes reply with only a status and no message key.
                        map["status"] = "fail"
                        activeResult!!.success(map)
                        return true
                    }

                }

            }else{
                // Results for request codes this plugin did not start are left to other listeners.
                return false
            }

        }else{
            return false
        }

    }

    /**
     * Nothing is released here, so the old Activity reference stays until reattachment replaces
     * it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattaching goes through the normal attach path, which takes the new Activity and
        // registers this listener on the new binding.
        onAttachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)

    }

    /**
     * The channel and the last Activity are kept; the channel is unhooked only in
     * onDetachedFromEngine.
     */
    override fun onDetachedFromActivity() {
    }

    companion object {
        private const val REQUEST_CODE = 4919
        /**
         * Set one above REQUEST_CODE (4919 + 1 = 4920), so the two flows never share a code.
         */
        private const val PAYPAL_REQUEST_CODE = REQUEST_CODE + 1
    }
}
