/*
 * Answers a database message: success as [null], failure as [code, message, details]. code names
 * the message it answers.
 */
package replies

import common.MessageReply
import common.errorEnvelope

class ReplyCallback(private val reply: MessageReply, code: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) =
        reply.reply(result.exceptionOrNull()?.let(::errorEnvelope) ?: listOf(null))
}
