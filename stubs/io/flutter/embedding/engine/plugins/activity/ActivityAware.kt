// Stand-in for Flutter's activity plugin API (not served): the binding hands the activity's permission
// results to the listeners that the plugins add.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val permissionsListeners = ArrayList<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionsListeners.add(listener)
    }

    /**
     * This stops at the first listener that returns true, while Flutter calls every listener.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionsListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
