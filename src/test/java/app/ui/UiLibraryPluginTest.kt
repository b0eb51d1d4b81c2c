/*
 * Drives UiLibraryPlugin the way Dart would, through the stubbed messenger of MainActivity's
 * engine or of a view engine. send installs a recording handler on ui_library/send, posts a
 * one-entry map {key: value} on ui_library/recv and idles the looper. Everything the plugin sends
 * back, and any reply to the post, then lands in received in order.
 */
package app.ui

import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.FrameLayout
import androidx.core.view.children
import app.example.MainActivity
import app.example.channel
import app.ui.manager.ViewManager
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiLibraryPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val plugin = activity.flutterEngine.plugins.get(UiLibraryPlugin::class.java) as UiLibraryPlugin
    private val received = ArrayList<Any?>()

    private fun send(key: String, value: Any?, engine: FlutterEngine = activity.flutterEngine) {
        channel(engine, "ui_library/send").setMessageHandler { message, reply ->
            received.add(message)
            reply.reply("ack")
        }
        channel(engine, "ui_library/recv").send(hashMapOf(key to value)) { received.add("reply $it") }
        // Runs the tasks posted to the main looper before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun whoAmIAnswersEachEngineItsEntryPointAndTheReplyReachesCallback() {
        plugin.callback = { received.add("callback $it") }
        send("WhoAmI", HashMap<String, Any>())
        send("addView", hashMapOf("name" to "x"))
        send("WhoAmI", HashMap<String, Any>(), ViewManager.getInstance().engines.getValue("x"))
        // The host's WhoAmI yields mainUI, and its ack reaches the host plugin's callback. x's
        // WhoAmI yields x, and its ack goes to x's own plugin, whose callback this test never
        // sets. No "reply" entry is expected, so neither command answers on recv.
        assertEquals(listOf(mapOf("entry-point" to "mainUI"), "callback ack", mapOf("entry-point" to "x")), received)
    }

    @Test
    fun getPlatformVersionAnswersAndOtherMethodsAreNotImplemented() {
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { received.add(result) }
            override fun notImplemented() { received.add("not implemented") }
        }
        for (method in listOf("getPlatformVersion", "other")) {
            MethodChannel(activity.flutterEngine.dartExecutor, "ui_library").invokeMethod(method, null, result)
        }
        assertEquals(listOf("Android 15", "not implemented"), received)
    }

    @Test
    fun addViewPlacesEachFragmentInAContainerOfItsOwn() {
        send("addView", hashMapOf("name" to "x", "rateMinX" to 0.25, "rateMaxX" to 0.75, "rateMaxY" to 0.5))
        send("addView", hashMapOf("name" to "y", "rateMinX" to 1.0, "rateMinY" to 0.5))
        val views = activity.findViewById<FrameLayout>(android.R.id.content)!!.children.map { view ->
            val params = view.layoutParams as FrameLayout.LayoutParams
            val fragment = activity.supportFragmentManager.findFragmentById(view.id) as FlutterFragment
            listOf(params.width, params.height, params.leftMargin, params.topMargin, fragment.flutterEngine, fragment.requireArguments().getString("config"))
        }
        val engines = ViewManager.getInstance().engines
        // x (rateMinX 0.25, rateMaxX 0.75, rateMaxY 0.5) is expected at 160×235 from (80, 0). y
        // (rateMinX 1.0, rateMinY 0.5) is expected at 320×235 from (0, 235). Neither name is
        // mainUI, so both fragments carry the secondary config.
        assertEquals(listOf(listOf(160, 235, 80, 0, engines["x"], "secondary"), listOf(320, 235, 0, 235, engines["y"], "secondary")), views.toList())
        // Calling handleRecvMessage directly lets the exception surface, whereas through the
        // messenger DartExecutor would print it and reply null; an Int rateMinX, unlike a Double,
        // fails the cast.
        assertThrows(ClassCastException::class.java) { plugin.handleRecvMessage(hashMapOf("addView" to hashMapOf("name" to "z", "rateMinX" to 1))) {} }
    }

    @Test
    fun onlyUnknownCommandsReachHandlerWithTheirReply() {
        plugin.handler = { message, reply -> received.add(message); reply.reply("handled") }
        send("initUmeng", hashMapOf("umengKey" to "k"))
        send("foo", 1)
        // initUmeng is expected to reach neither handler nor the sender's reply callback; foo
        // reaches handler as the whole map, and handler's reply returns to the sender.
        assertEquals(listOf(mapOf("foo" to 1), "reply handled"), received)
    }

    @Test
    fun attachingGoesFullscreenAndAHostWithoutConfigsLeavesWhoAmIFailing() {
        assertEquals(FLAG_FULLSCREEN, activity.window.attributes.flags and FLAG_FULLSCREEN)
        assertEquals("primary", ViewManager.getInstance().createFragment(activity, "mainUI").requireArguments().getString("config"))
        val other = Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()
        val otherPlugin = other.flutterEngine.plugins.get(UiLibraryPlugin::class.java) as UiLibraryPlugin
        // A plain FlutterFragmentActivity does not implement UiLibraryPluginInterface, and its
        // plugin's WhoAmI is expected to hit an uninitialized lateinit property.
        assertThrows(UninitializedPropertyAccessException::class.java) { otherPlugin.handleRecvMessage(hashMapOf("WhoAmI" to null)) {} }
    }
}
