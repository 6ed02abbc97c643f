/*
 * Answers a Firestore message from a pool thread: answer runs the work and replies its value as
 * [value] (a Unit value as [null]), or the failure as [code, message, details]. code names the
 * message it answers.
 */
package callbacks

import common.MessageReply
import common.errorEnvelope

class PigeonReply(private val replyList: ArrayList<Any?>, private val reply: MessageReply, code: Int) {
    fun answer(work: () -> Any?) {
        val value = try {
            work()
        } catch (e: Exception) {
            return reply.reply(errorEnvelope(e))
        }
        replyList.add(0, value.takeUnless { it == Unit })
        reply.reply(replyList)
    }
}
