/*
 * Each FlutterEngine calls registerWith by reflection when built, so every engine gets its own
 * UiLibraryPlugin.
 */
package io.flutter.plugins

import app.ui.UiLibraryPlugin
import io.flutter.embedding.engine.FlutterEngine

/** The example app's plug-in list, which every new engine registers. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(UiLibraryPlugin())
    }
}
