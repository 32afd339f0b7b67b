// Stand-in for the Flutter engine's io.flutter.Log (not served by any registry here): hands on to android.util.Log.
package io.flutter

object Log {
    @JvmStatic
    fun w(tag: String, message: String) {
        android.util.Log.w(tag, message)
    }
}
