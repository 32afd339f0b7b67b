package nu.melreren.motion

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side through the Flutter stand-in: MainActivity started as Android starts it, calls on its method
 * channels, listens on its event channels. Activities that a call starts are kept in [started]; with [runStarted],
 * the app's own and the stand-ins' are run and their results handed back to MainActivity, as Android would.
 */
class Dart(private val runStarted: Boolean = true, private val print: (String) -> Unit = {}) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val started = ArrayList<Intent>()
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    inner class Answer(private val name: String) : MethodChannel.Result {
        @Volatile var kind: String? = null
        var value: Any? = null

        override fun success(result: Any?) = answer("success", result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error", errorMessage)
        override fun notImplemented() = answer("notImplemented", null)

        private fun answer(kind: String, value: Any?) {
            this.value = value
            this.kind = kind
            print("$name -> $kind ${value ?: ""}")
        }
    }

    fun send(channel: String, method: String, arguments: Any? = null) =
        Answer("$channel $method").also { messenger.send(channel, MethodCall(method, arguments), it) }

    /** Sends the call and waits for its answer, at most [seconds]. */
    fun call(channel: String, method: String, arguments: Any? = null, seconds: Double = 20.0) =
        send(channel, method, arguments).also { answer -> waitFor(seconds) { answer.kind != null } }

    fun listen(channel: String) = messenger.listen(channel) { event ->
        events.add(event.toString())
        print("event $channel $event")
    }

    /** Runs the main looper and started activities until [done] or [seconds] have passed. */
    fun waitFor(seconds: Double, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedActivity()
            if (done()) return true
            if (System.nanoTime() > end) return false
            Thread.sleep(20)
        }
    }

    private fun runStartedActivity() {
        val intent = shadowOf(activity).nextStartedActivityForResult?.intent ?: return
        started.add(intent)
        print("started $intent ${intent.extras?.keySet()?.joinToString() ?: ""}")
        val name = intent.component?.className
        if (!runStarted || name == null) return
        @Suppress("UNCHECKED_CAST")
        val run = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        print("finished $name with ${shadowOf(run).resultCode}")
        shadowOf(activity).receiveResult(intent, shadowOf(run).resultCode, shadowOf(run).resultIntent)
    }
}
