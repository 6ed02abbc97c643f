/* A host-API channel's handler: handle gets the message and answers through reply. */
package channels

import common.MessageReply

fun interface MessageHandler {
    fun handle(message: Any?, reply: MessageReply)
}
