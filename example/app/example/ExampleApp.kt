/*
 * Runs the example host app without a device. main points ipApiUrl at a local IpServer, runs
 * ExampleApp through JUnit so Robolectric can build MainActivity, prints any failure traces and
 * exits 1 on failure. The test then plays the Dart side from standard input, one message per line.
 * A line without "{" is invoked as a method on the host's ui_library channel. A line with JSON is
 * sent on ui_library/recv, either to the host or to the view engine named before the space.
 * Whatever the plugin sends on ui_library/send is printed and answered "received".
 */
package app.example

import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import app.ui.manager.ViewManager
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import ipify.IpServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/** The example program: runs MainActivity under Robolectric and plays the Dart side from standard input. */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // MainActivity reads this property in onCreate, so it must be set before the run; the port is
    // the one IpServer bound when it started.
    System.setProperty("ipApiUrl", "https://localhost:${IpServer.start().address.port}/?format=json")
    val result = JUnitCore.runClasses(ExampleApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** As Flutter's standard codec hands JSON over: objects as HashMap, whole numbers as Int, others as Double. */
fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> HashMap<String, Any?>().apply { value.keys().forEach { put(it, plain(value.get(it))) } }
    // A JSON null arrives as JSONObject.NULL and becomes Kotlin null.
    JSONObject.NULL -> null
    else -> value
}

fun channel(engine: FlutterEngine, name: String) = BasicMessageChannel<Any?>(engine.dartExecutor, name, StandardMessageCodec.INSTANCE)

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.ipLookup?.join()
        for (line in generateSequence(::readLine)) {
            // Rebuilt for every line, since an addView line adds engines to ViewManager.
            val engines = mapOf("host" to activity.flutterEngine) + ViewManager.getInstance().engines
            engines.forEach { (name, engine) -> channel(engine, "ui_library/send").setMessageHandler { message, reply ->
                println("$name sent $message")
                reply.reply("received")
            } }
            try {
                // A line such as x {"WhoAmI": {}} goes to engine x; an unknown name makes getValue
                // throw, and the catch prints that like a JSON error.
                if ("{" !in line) MethodChannel(activity.flutterEngine.dartExecutor, "ui_library").invokeMethod(line, null, object : MethodChannel.Result {
                    override fun success(result: Any?) = println("$line: $result")
                    override fun notImplemented() = println("$line: not implemented")
                }) else channel(engines.getValue(if (line.startsWith("{")) "host" else line.substringBefore(" ")), "ui_library/recv")
                    .send(plain(JSONObject(line.substring(line.indexOf('{'))))) { println("reply: $it") }
            } catch (e: Exception) {
                println(e)
            }
            // Runs the tasks posted to the main looper before any views are listed.
            shadowOf(Looper.getMainLooper()).idle()
            if ("addView" in line) for (view in activity.findViewById<ViewGroup>(android.R.id.content)!!.children) {
                val params = view.layoutParams as FrameLayout.LayoutParams
                val fragment = activity.supportFragmentManager.findFragmentById(view.id) as FlutterFragment
                println("view ${view.id}: ${params.width}x${params.height} at ${params.leftMargin},${params.topMargin}: " +
                    "${ViewManager.getInstance().engines.filterValues { it == fragment.flutterEngine }.keys} ${fragment.arguments}")
            }
        }
    }
}
