// Stand-in for the Flutter engine's messaging (no registry serves the engine): messages pass as
// plain objects, by channel name, between the handlers set on one engine's messenger.
package io.flutter.plugin.common

typealias BinaryReply = (Any?) -> Unit
typealias BinaryMessageHandler = (Any?, BinaryReply) -> Unit

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: BinaryReply?)
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

class StandardMessageCodec {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

@Suppress("UNCHECKED_CAST")
class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, codec: StandardMessageCodec) {
    fun interface Reply<T> { fun reply(reply: T?) }
    fun interface MessageHandler<T> { fun onMessage(message: T?, reply: Reply<T>) }

    fun send(message: T, callback: Reply<T>?) = messenger.send(name, message) { callback?.reply(it as T?) }

    fun setMessageHandler(handler: MessageHandler<T>?) =
        messenger.setMessageHandler(name, handler?.let { { message, reply -> it.onMessage(message as T?) { r -> reply(r) } } })
}

class MethodCall(val method: String, val arguments: Any?)

/** A result goes back as a one-element list, not implemented as null. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }
    /**
     * Unlike Flutter's, this Result has no error method.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    /**
     * A handler that throws reaches the caller as not implemented here; Flutter's MethodChannel
     * replies with an error.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) =
        messenger.setMessageHandler(name, handler?.let { { call, reply -> it.onMethodCall(call as MethodCall, object : Result {
            override fun success(result: Any?) = reply(listOf(result))
            override fun notImplemented() = reply(null)
        }) } })

    fun invokeMethod(method: String, arguments: Any?, callback: Result) = messenger.send(name, MethodCall(method, arguments)) {
        if (it is List<*>) callback.success(it[0]) else callback.notImplemented()
    }
}
