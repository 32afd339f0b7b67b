package nu.melreren.motion

import com.google.gson.Gson
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): starts the app under Robolectric as Android does and plays the Dart side from
 * the file named by -Dcalls, one call a line: `CHANNEL METHOD {JSON arguments}`, `listen CHANNEL` or `wait SECONDS`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val dart = Dart(print = ::println)
        File(System.getProperty("calls")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"), 3)
            when {
                line.isBlank() || line.startsWith("#") -> {}
                words[0] == "listen" -> dart.listen(words[1])
                words[0] == "wait" -> dart.waitFor(words[1].toDouble()) { false }
                else -> {
                    val arguments = words.getOrNull(2)?.let { Gson().fromJson(it, HashMap::class.java) }
                    dart.call(words[0], words[1], arguments, 5.0).kind ?: println("${words[0]} ${words[1]}: no answer")
                }
            }
        }
    }
}
