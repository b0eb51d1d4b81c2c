/*
 * Connects a Flutter engine with its host activity. A method channel answers a platform-version
 * query, and two message channels carry map-shaped commands in from Dart and messages out to Dart.
 * handleRecvMessage dispatches each command by its map key: addView overlays a native fragment on
 * part of the window, WhoAmI reports the name this engine is registered under, and other keys go
 * to the optional handler. onAttachedToEngine must run before messages flow, and
 * onAttachedToActivity before addView or WhoAmI, which read the activity and entry point it sets.
 */
package app.ui

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import app.ui.manager.ViewManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMessageCodec

typealias MessageReceiveHandler = (Any?) -> Unit

/** UiLibraryPlugin */
class UiLibraryPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    private lateinit var messageChannelRecv: BasicMessageChannel<Any?>
    private lateinit var messageChannelSend: BasicMessageChannel<Any?>

    /**
     * Receives Dart's reply to each sendMessage; when null, replies are dropped.
     */
    public var callback: MessageReceiveHandler? = null
    /**
     * Fallback for unhandled keys; it gets the whole outer map and the reply, so answering is up
     * to it.
     */
    public var handler: ((Any?, BasicMessageChannel.Reply<Any?>) -> Unit)? = null
    lateinit var mainActive: Activity
    private lateinit var currEntrypoint: String;
    private lateinit var currEngine: FlutterEngine

    fun handleRecvMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // The message must be a map whose first key names the command and whose value holds its
        // arguments; an empty map or a non-map throws.
        var msg = message as HashMap<String, Any?>;
        val key = msg.keys.toList()[0];
        val value = msg.values.first();

        when (key) {
            "addView" ->  {
                // Place a native fragment container over the given rate rectangle of the window
                val msg = value as HashMap<String, Any?>;

                val name: String = msg["name"] as String;
                // Rates are fractions of the window: a missing min means 0 and a missing max means
                // 1, while a min of exactly 1 becomes 0 and a max of exactly 0 becomes 1. Values
                // must arrive as Dart doubles, since the codec delivers Dart integers as integer
                // types and the Double cast then fails.
                var mnx: Float = 0f;
                if (msg["rateMinX"] != null) {
                    mnx = (msg["rateMinX"] as Double).toFloat();
                    if (mnx == 1f) {
                        mnx = 0f;
                    }
                }
                var mny: Float = 0f;
                if (msg["rateMinY"] != null) {
                    mny = (msg["rateMinY"] as Double).toFloat();
                    if (mny == 1f) {
                        mny = 0f;
                    }
                }

                var mxx: Float = 1f;
                if (msg["rateMaxX"] != null) {
                    mxx = (msg["rateMaxX"] as Double).toFloat();
                    if (mxx == 0f) {
                        mxx = 1f;
                    }
                }
                var mxy: Float = 1f;
                if (msg["rateMaxY"] != null) {
                    mxy = (msg["rateMaxY"] as Double).toFloat();
                    if (mxy == 0f) {
                        mxy = 1f;
                    }
                }

                // The decor view's current size is used, so before the first layout both are 0 and
                // the container has no area.
                val decorView = mainActive.window.decorView;
                val rootWidth = decorView.width;
                val rootHeight = decorView.height;

                // Example: on a 1080 by 1920 window with rates 0.25,0.5 to 0.75,1.0, the container
                // is 540 by 960 at left 270, top 960.
                val params = FrameLayout.LayoutParams(((mxx-mnx)*rootWidth).toInt(), ((mxy-mny)*rootHeight).toInt());
                params.leftMargin = (rootWidth*mnx).toInt();
                params.topMargin = (rootHeight*mny).toInt();

                val container = FrameLayout(mainActive);
                val containerId = View.generateViewId();

                mainActive.addContentView(container, params);

                // The id is set before the transaction commits so the fragment manager can find
                // the container by containerId.
                container.id = containerId
                val fragment = ViewManager.getInstance().createFragment(mainActive, name);
                // The host must be a FlutterFragmentActivity; commit is asynchronous, so the
                // fragment attaches on a later main-thread pass.
                var trans = (mainActive as FlutterFragmentActivity).supportFragmentManager.beginTransaction();
                trans.add(containerId, fragment)
                trans.commit()


            }
            "WhoAmI" -> {
                // The answer goes out on the send channel as a new message rather than through
                // reply.
                var res: HashMap<String, Any> = HashMap<String, Any>()

                res["entry-point"] = currEntrypoint;
                sendMessage(res);
            }
            "initUmeng" -> {
                // Umeng parameters are read but not used yet
                val msg = value as HashMap<String, String>;
                val umengKey = msg.get("umengKey").toString()
                val umengChannel = msg.get("umengChannel").toString()
                val umengPushSecret = msg.get("umengPushSecret").toString()

            }
            else -> {
                if (handler != null) {
                    handler?.let {
                        it(message, reply)
                    }
                }
            }
        }


    }

    /**
     * Posts on ui_library/send and hands Dart's reply, possibly null, to callback; usable only
     * after onAttachedToEngine has created the channel.
     */
    fun sendMessage(message: Any) {
        // 向flutter端发送数据
        messageChannelSend.send(
            message,
            BasicMessageChannel.Reply { replyMessage ->
                // 接收flutter的数据
                callback?.let {
                    it(replyMessage)
                }
            }
        )
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {//已经初始化
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "ui_library"
        )//初始化channel为通信做好准备
        channel.setMethodCallHandler(this)//设置flutter调用native时的回调
        messageChannelRecv = BasicMessageChannel(
            flutterPluginBinding.binaryMessenger, "ui_library/recv", StandardMessageCodec.INSTANCE
        )
        messageChannelSend = BasicMessageChannel<Any?>(
            flutterPluginBinding.binaryMessenger, "ui_library/send", StandardMessageCodec.INSTANCE
        )
        messageChannelRecv.setMessageHandler(
            BasicMessageChannel.MessageHandler { message, reply ->
                handleRecvMessage(message, reply);
            }
        )
        currEngine = flutterPluginBinding.flutterEngine;
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    /**
     * Only the incoming handlers are cleared; the send channel, callback and handler keep their
     * values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {//引擎已脱离
        channel.setMethodCallHandler(null)//flutter既然都销毁了，就不需要再保持channel存活了
        messageChannelRecv.setMessageHandler(null)
    }

    /**
     * Every host activity is made fullscreen with its action bar hidden. Configuration and the
     * entry-point lookup follow only for activities implementing UiLibraryPluginInterface, so
     * otherwise currEntrypoint stays uninitialized.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {//手机activity，初始化配置
        this.mainActive = binding.activity
        binding.activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        binding.activity.actionBar?.hide()
        if (mainActive !is UiLibraryPluginInterface) {
            return;
        }
        val cfg = mainActive as UiLibraryPluginInterface;

        ViewManager.getInstance().setPrimaryConfig(cfg.getPrimaryConfig());
        ViewManager.getInstance().setSecondaryConfig(cfg.getSecondaryConfig());

        currEntrypoint = "";
        // The entry point is the ViewManager.engines key whose engine equals this plugin's engine;
        // if none matches, the name is mainUI.
        for ((key, item) in ViewManager.getInstance().engines) {
            if (item == currEngine) {
                currEntrypoint = key;
                break;
            }
        }

        if (currEntrypoint == "") {
            currEntrypoint = "mainUI";
        }
    }

    /**
     * Detach and reattach are no-ops, so mainActive keeps the activity set in
     * onAttachedToActivity.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }
}
