/*
 * Host activity for the example. onCreate configures only its own engine's UiLibraryPlugin, not
 * those of view engines: unknown commands get the reply "unknown", and Flutter's replies are
 * printed. The public-IP lookup runs on a thread kept in ipLookup so that ExampleApp can join it,
 * while the local IP and network type are read at once.
 */
package app.example

import android.os.Bundle
import app.netinfo.NetworkInfoProvider
import app.ui.UiLibraryPlugin
import app.ui.UiLibraryPluginInterface
import io.flutter.embedding.android.FlutterFragmentActivity
import kotlin.concurrent.thread

/** The example host app; given the property ipApiUrl, it prints what NetworkInfoProvider finds. */
class MainActivity : FlutterFragmentActivity(), UiLibraryPluginInterface {
    var ipLookup: Thread? = null

    override fun getPrimaryConfig() = Bundle().apply { putString("config", "primary") }

    override fun getSecondaryConfig() = Bundle().apply { putString("config", "secondary") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val plugin = flutterEngine.plugins.get(UiLibraryPlugin::class.java) as UiLibraryPlugin
        plugin.handler = { message, reply ->
            println("host: unknown command $message")
            reply.reply("unknown")
        }
        plugin.callback = { println("host: Flutter replied $it") }
        System.getProperty("ipApiUrl")?.let { url ->
            val network = NetworkInfoProvider(this, url)
            ipLookup = thread { println("public IP: ${network.fetchPublicIp()}") }
            println("local IP: ${network.getLocalIp()}")
            println("network type: ${network.getNetworkType()}")
        }
    }
}
