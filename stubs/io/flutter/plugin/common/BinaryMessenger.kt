/*
 * Stand-in for the Flutter engine's messenger: handlers are registered by channel name, and the
 * Dart side (tests and the start example) sends a message or a method call (a D3.o_2) with send.
 * Messages stay objects, with no codec; a method call's result is a C3.k_2. A handler that throws
 * is logged and answered null, as the engine does.
 */
package io.flutter.plugin.common

import android.util.Log
import channels.MessageHandler
import common.MessageReply

class BinaryMessenger {
    private val handlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler) {
        handlers[channel] = handler
    }

    fun setMethodCallHandler(channel: String, handler: D3.p) =
        setMessageHandler(channel) { call, reply -> handler.onMethodCall(call as D3.o_2, C3.k_2(reply)) }

    fun send(channel: String, message: Any?, reply: MessageReply) {
        val handler = handlers[channel] ?: return reply.reply(null)
        try {
            handler.handle(message, reply)
        } catch (e: Exception) {
            Log.e("BinaryMessenger", "Uncaught exception in handler of $channel", e)
            reply.reply(null)
        }
    }
}
