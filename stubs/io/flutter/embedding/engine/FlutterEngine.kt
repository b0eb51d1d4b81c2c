// Stand-in for the Flutter engine: it renders nothing and runs no Dart. As in a Flutter app, each
// new engine registers the app's plug-ins through its GeneratedPluginRegistrant.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryReply

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(this)

    init {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java).invoke(null, this)
    }
}

/** The engine's messenger. A handler's exception is printed and answered with null, as in Flutter. */
class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessageHandler>()

    /**
     * In this stub the handler and the reply run inside this call; Flutter delivers messages to
     * Dart and replies asynchronously.
     */
    override fun send(channel: String, message: Any?, callback: BinaryReply?) {
        val reply = callback ?: {}
        try {
            handlers[channel]?.invoke(message, reply) ?: reply(null)
        } catch (e: Exception) {
            e.printStackTrace()
            reply(null)
        }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

class FlutterEngineCache private constructor() : HashMap<String, FlutterEngine>() {
    companion object {
        private val instance = FlutterEngineCache()
        @JvmStatic fun getInstance() = instance
    }
}
