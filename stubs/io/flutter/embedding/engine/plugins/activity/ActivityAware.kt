// Stand-in for Flutter's ActivityAware and ActivityPluginBinding (the engine is not served here).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(
    val activity: Activity,
    private val resultListeners: MutableList<PluginRegistry.ActivityResultListener>
) {
    /**
     * Unlike Flutter's binding, this stub has no way to remove listeners.
     */
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }
}
