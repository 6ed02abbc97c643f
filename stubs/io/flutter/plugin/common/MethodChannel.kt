/*
 * Stand-in for the Flutter engine's method channel: its MethodCallHandler gets each MethodCall
 * (method: the method name) with a Result, which ReplyResult hands to the channel reply as
 * [value] (success), [code, message, details] (error), or null (notImplemented).
 */
package io.flutter.plugin.common

import common.MessageReply

class MethodCall(val method: String?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(value: Any?)
        fun error(code: String?, message: String?, details: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) =
        messenger.setMessageHandler(name) { call, reply -> handler.onMethodCall(call as MethodCall, ReplyResult(reply)) }
}

class ReplyResult(private val reply: MessageReply) : MethodChannel.Result {
    override fun success(value: Any?) = reply.reply(listOf(value))

    override fun error(code: String?, message: String?, details: Any?) = reply.reply(listOf(code, message, details))

    override fun notImplemented() = reply.reply(null)
}
