/*
 * The pending result of one method call: hands its answer to the channel reply as [value] (c),
 * [code, message, details] (b), or null when the method is not implemented (a).
 */
package C3

import common.MessageReply

class k_2(private val reply: MessageReply) : D3.q_2 {
    override fun c(value: Any?) = reply.reply(listOf(value))

    override fun b(code: String?, message: String?, details: Any?) = reply.reply(listOf(code, message, details))

    override fun a() = reply.reply(null)
}
