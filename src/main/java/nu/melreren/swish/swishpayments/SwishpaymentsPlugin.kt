package nu.melreren.swish.swishpayments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONObject

class SwishpaymentsPlugin: FlutterPlugin, MethodCallHandler, PluginRegistry.ActivityResultListener, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var activity: Activity

  /**
   * Identifies results coming back from the Swish launch among all activity results delivered to
   * this listener.
   */
  private val REQUEST_CODE = 0x1337
  /**
   * Pending channel reply, kept between the launch and onActivityResult; a second startSwish call
   * replaces it.
   */
  var activeResult: Result? = null

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "swishpayments")
    channel.setMethodCallHandler(this);
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "startSwish") {
        activeResult = result
        startSwish(call.argument("token"))
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun startSwish(token: String?) {
    val isInstalled = checkIsSwishInstalled();
    if(!isInstalled) {
        // When Swish is missing, the reply is the plain string "fail" rather than the JSON sent
        // after a launch.
        Toast.makeText(activity.baseContext, "Swish is not installed", Toast.LENGTH_LONG).show();
        activeResult?.success("fail")
        return;
    }

    val builder = Uri.Builder()
        .scheme("swish")
        .authority("paymentrequest")
        .appendQueryParameter("token", token)
        .appendQueryParameter("callbackurl", "nu.melreren.motion")

      val uri = builder.build()
      val intent = Intent(Intent.ACTION_VIEW, uri)
      // Restricting the intent to the Swish package keeps other apps from handling the swish URI.
      intent.setPackage("se.bankgirot.swish")

      activity.startActivityForResult(intent, REQUEST_CODE)
  }

  private fun checkIsSwishInstalled(): Boolean {
        try {
            // getPackageInfo throws when the package is not installed; any exception is treated as
            // not installed.
            activity.packageManager.getPackageInfo("se.bankgirot.swish", 0)
            return true
        } catch (e: Exception) {
        }
        return false
    }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Results that arrive while no call is pending are left for other listeners.
    if(activeResult == null)
      return false

    if(requestCode == REQUEST_CODE) {
        // Every result code other than RESULT_OK, cancel included, reports success false.
        when (resultCode) {
            Activity.RESULT_OK -> {
                sendResult(true)
            }
            Activity.RESULT_CANCELED -> {
                sendResult(false)
            }
            else -> {
                sendResult(false)
            }
        }

        return true; // Signal handling this result i.e not to process other results
    }

    return false;
  }

  private fun sendResult(success: Boolean) {
    val json = JSONObject()
    json.put("success", success)
    try {
        // Any exception thrown while replying is swallowed, so a failed reply does not propagate
        // out of onActivityResult.
        activeResult?.success(json.toString())
    } catch (e: Exception) {}
  }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering here is what routes the Swish result to onActivityResult; a reattach after a
        // configuration change registers again through the same path.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }
}
