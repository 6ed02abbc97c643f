/*
 * Stand-in for the Flutter engine's messenger: handlers are registered by channel name, and the
 * Dart side (tests and the start example) sends a message or a MethodCall with send. Messages stay
 * objects, with no codec. A handler that throws is logged and answered null, as the engine does.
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
