// Stand-in for the Flutter engine's plug-in interface and registry.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    class FlutterPluginBinding(val flutterEngine: FlutterEngine, val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

class PluginRegistry(private val engine: FlutterEngine) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()

    /**
     * Here a plug-in of the same class replaces the first and is attached again; Flutter keeps the
     * first and logs a warning.
     */
    fun add(plugin: FlutterPlugin) {
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(engine, engine.dartExecutor))
    }

    fun get(pluginClass: Class<out FlutterPlugin>) = plugins[pluginClass]

    fun attachToActivity(activity: Activity) =
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
}
