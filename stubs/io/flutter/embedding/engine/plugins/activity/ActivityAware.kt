// Stand-in for the Flutter engine's activity-aware plug-in interface.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Unlike Flutter's ActivityPluginBinding interface, this stub offers only the activity and no
 * listener registration.
 */
class ActivityPluginBinding(val activity: Activity)

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
