// Stand-in for Flutter's FlutterEngine (not served here): one messenger for all channels, and a plug-in registry that
// attaches each added plug-in to the engine and to the activity, and passes activity results on to the listeners.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry

class FlutterEngine(private val activity: Activity) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class Plugins {
        private val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

        fun add(plugin: FlutterPlugin) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger))
            (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(activity, resultListeners))
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
            resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
    }
}
