/*
 * Drives the Braintree and Swish plug-ins through MainActivity's Flutter engine with Dart, and
 * checks what each method call answers for each result handed back. Most tests use runStarted
 * false, so the started intent can be inspected and the result code and data chosen by hand. The
 * start and answer helpers wrap that send, wait and receive sequence. PayPal.paidNonce and a
 * hand-built DropInResult supply the paid outcomes. Installing the se.bankgirot.swish package
 * switches Swish from its not-installed answer to starting the app.
 */
package nu.melreren.motion

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.PaymentMethodNonce
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry
import nu.melreren.braintreepayments.BraintreepaymentsPlugin
import nu.melreren.braintreepayments.PayPalFlowActivity
import nu.melreren.swish.swishpayments.SwishpaymentsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The payment plug-ins as GeneratedPluginRegistrant adds them to MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private val braintree = "braintreepayments"

    /**
     * Sets every option the drop-in call reads. Pairs given as arguments replace defaults with the
     * same key, and callers remove a key to test it missing.
     */
    private fun dropIn(vararg options: Pair<String, Any?>) = hashMapOf<String, Any?>(
        "clientToken" to "token", "amount" to "10.00", "inSandbox" to false, "googleMerchantId" to "merchant-1",
        "enableGooglePay" to true, "threeDs2" to true, "collectDeviceData" to true
    ).apply { putAll(options) }

    /** Sends the call; returns its answer and the activity that it started. */
    private fun Dart.start(channel: String, method: String, arguments: Map<String, Any?>): Pair<Dart.Answer, Intent> {
        val answer = send(channel, method, arguments)
        // Waits up to five seconds for the call to start an activity. If none starts, removeAt(0)
        // throws and the test fails there.
        waitFor(5.0) { started.isNotEmpty() }
        return answer to started.removeAt(0)
    }

    /** Sends the call, then hands MainActivity the result that the started activity gives. */
    private fun Dart.answer(method: String, arguments: Map<String, Any?>, resultCode: Int, data: Intent?): Any? {
        val (answer, intent) = start(braintree, method, arguments)
        // The started activity is never run, so the chosen code and data go straight to the
        // plug-in. answer.value is read without waiting, so this relies on the plug-in answering
        // inside receiveResult.
        shadowOf(activity).receiveResult(intent, resultCode, data)
        return answer.value
    }

    @Test
    fun unknownMethodsAnswerNotImplemented() {
        val dart = Dart()
        // Each channel answers notImplemented for a method it does not handle.
        assertEquals("notImplemented", dart.call(braintree, "pay").kind)
        assertEquals("notImplemented", dart.call("swishpayments", "pay").kind)
    }

    @Test
    fun showDropInAnswersTheDropInsCancel() {
        // With runStarted left true, Dart runs DropInActivity. It finishes with RESULT_CANCELED,
        // and Dart hands that back to MainActivity, which gives this fail map.
        val answer = Dart().call(braintree, "showDropIn", dropIn()).value
        assertEquals(mapOf("status" to "fail", "message" to "User canceled the Payment"), answer)
    }

    @Test
    fun showDropInOptionsReachTheRequest() {
        val dart = Dart(runStarted = false)
        fun request(vararg options: Pair<String, Any?>): DropInRequest {
            val intent = dart.start(braintree, "showDropIn", dropIn(*options)).second
            // The plug-in's DropInRequest is read back from the extra that getIntent put on the
            // started intent.
            return intent.getSerializableExtra(DropInRequest.EXTRA_CHECKOUT_REQUEST) as DropInRequest
        }
        val full = request()
        val plain = request("inSandbox" to true, "enableGooglePay" to false, "threeDs2" to false, "collectDeviceData" to false)
        // Sandbox with everything else on: the Google Pay request is still built, but without the
        // merchant id.
        val sandbox = request("inSandbox" to true)
        val info = full.googlePaymentRequest!!.transactionInfo!!
        // The total price comes from amount and the currency is SEK, with totalPriceStatus 3.
        assertEquals(listOf("10.00", 3, "SEK"), listOf(info.totalPrice, info.totalPriceStatus, info.currencyCode))
        assertEquals("merchant-1", full.googlePaymentRequest!!.googleMerchantId)
        val threeDs = full.threeDSecureRequest!!
        // threeDs2 gives a 3-D Secure request for the same amount with version "2", and turns on
        // verification.
        assertEquals(listOf("10.00", "2", true), listOf(threeDs.amount, threeDs.versionRequested, full.requestThreeDSecureVerification))
        assertEquals(listOf("token", true, true), listOf(full.clientToken, full.googlePaymentEnabled, full.collectDeviceData))
        // Turning the three flags off disables Google Pay, leaves no 3-D Secure request and stops
        // device data.
        assertEquals(listOf(false, null, false), listOf(plain.googlePaymentEnabled, plain.threeDSecureRequest, plain.collectDeviceData))
        assertNull(sandbox.googlePaymentRequest!!.googleMerchantId)
    }

    @Test
    fun dropInResults() {
        val dart = Dart(runStarted = false)
        fun paid(nonce: String) =
            Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, DropInResult(PaymentMethodNonce(nonce), "device"))
        val success = dart.answer("showDropIn", dropIn(), Activity.RESULT_OK, paid("nonce-1")) as Map<*, *>
        assertEquals(listOf("success", "nonce-1", "device"), listOf(success["status"], success["nonce"], success["deviceData"]))
        // RESULT_OK with an empty nonce is still a fail, with its own message.
        val empty = dart.answer("showDropIn", dropIn(), Activity.RESULT_OK, paid("")) as Map<*, *>
        assertEquals("fail" to "Payment Nonce is Empty.", empty["status"] to empty["message"])
        val error = Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_ERROR", Exception("Card declined"))
        // Any result code other than OK or CANCELED reads the exception under the drop-in's error
        // extra and answers with its message.
        val failed = dart.answer("showDropIn", dropIn(), Activity.RESULT_FIRST_USER, error) as Map<*, *>
        assertEquals("fail" to "Card declined", failed["status"] to failed["message"])
        // Request code 1 is not claimed by any plug-in, so the engine's dispatch returns false.
        assertFalse(dart.activity.flutterEngine.plugins.onActivityResult(1, Activity.RESULT_OK, null))
        // Leaving out threeDs2 makes the call answer an error.
        assertEquals("error", dart.call(braintree, "showDropIn", dropIn().apply { remove("threeDs2") }).kind)
    }

    @Test
    fun startPayPalFlow() {
        val dart = Dart(runStarted = false)
        fun payPal(token: String): Pair<Int, Any?> {
            val arguments = hashMapOf("clientToken" to token, "amount" to "25.00", "payPalFlow" to "checkout")
            val (answer, intent) = dart.start(braintree, "startPayPalFlow", arguments)
            assertEquals(token to "25.00", intent.getStringExtra("clientToken") to intent.getStringExtra("amount"))
            // PayPalFlowActivity is run by hand on the plug-in's intent, so both its outcome and
            // the plug-in's reading of that outcome are checked.
            val run = shadowOf(Robolectric.buildActivity(PayPalFlowActivity::class.java, intent).setup().get())
            shadowOf(dart.activity).receiveResult(intent, run.resultCode, run.resultIntent)
            return run.resultCode to answer.value
        }
        val cancel = mapOf("status" to "fail", "message" to "User canceled the Payment")
        assertEquals(Activity.RESULT_CANCELED to cancel, payPal("token"))
        // With paidNonce set, the PayPal call reports that nonce instead of a cancel. The finally
        // resets it so later calls and tests get the cancel again.
        PayPal.paidNonce = PaymentMethodNonce("paypal-nonce")
        try {
            val (code, answer) = payPal("token")
            assertEquals(Activity.RESULT_OK to "paypal-nonce", code to (answer as Map<*, *>)["nonce"])
        } finally {
            PayPal.paidNonce = null
        }
        // A blank token makes BraintreeFragment.newInstance throw. The activity then finishes with
        // RESULT_ERROR (-2), and the plug-in answers fail.
        val (code, answer) = payPal("")
        assertEquals(-2 to "fail", code to (answer as Map<*, *>)["status"])
    }

    @Test
    fun startSwish() {
        val dart = Dart(runStarted = false)
        // With Swish not installed, the call answers fail at once and shows a toast instead of
        // starting anything.
        assertEquals("fail", dart.call("swishpayments", "startSwish", hashMapOf("token" to "t-1")).value)
        assertEquals("Swish is not installed", ShadowToast.getTextOfLatestToast())
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "se.bankgirot.swish" })
        val answers = listOf(Activity.RESULT_OK to """{"success":true}""", Activity.RESULT_CANCELED to """{"success":false}""")
        for ((resultCode, json) in answers) {
            val (answer, intent) = dart.start("swishpayments", "startSwish", hashMapOf("token" to "t-1"))
            // The token goes into the swish URI along with a callbackurl, and the intent is
            // limited to the Swish package.
            assertEquals("swish://paymentrequest?token=t-1&callbackurl=nu.melreren.motion", intent.data.toString())
            assertEquals("se.bankgirot.swish", intent.`package`)
            // Only the result code is handed back, with null data. OK and CANCELED map to the two
            // JSON strings.
            shadowOf(dart.activity).receiveResult(intent, resultCode, null)
            assertEquals(json, answer.value)
        }
    }

    /** As Flutter does after a configuration change: the plug-in is handed the new activity and its binding. */
    @Test
    fun pluginsFollowTheActivityAcrossConfigChanges() {
        val dart = Dart(runStarted = false)
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "se.bankgirot.swish" })
        fun <T> rotated(plugin: T, channel: String, method: String): Any? where T : FlutterPlugin, T : ActivityAware {
            dart.activity.flutterEngine.plugins.add(plugin)
            // Detach, then reattach to a fresh MainActivity, in the order Flutter uses. The call
            // below must then start from and report through the new binding.
            plugin.onDetachedFromActivityForConfigChanges()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val listeners = ArrayList<PluginRegistry.ActivityResultListener>()
            plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity, listeners))
            val answer = dart.send(channel, method, dropIn("token" to "t-1"))
            // The request code is taken from the new activity. A plug-in that still started from
            // the old one would leave this null and fail here.
            val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
            // The cancel reaches the plug-in only through the listeners it added to the new
            // binding.
            listeners.forEach { it.onActivityResult(requestCode, Activity.RESULT_CANCELED, null) }
            return answer.value
        }
        val cancel = mapOf("status" to "fail", "message" to "User canceled the Payment")
        // Both plug-ins get the same map of drop-in options plus token.
        assertEquals(cancel, rotated(BraintreepaymentsPlugin(), braintree, "showDropIn"))
        assertEquals("""{"success":false}""", rotated(SwishpaymentsPlugin(), "swishpayments", "startSwish"))
    }
}
