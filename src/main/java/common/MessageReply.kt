/*
 * The answer half of a channel message. errorEnvelope makes the host-API failure answer
 * [code, message, details]: a DataStoreException's code is its ErrorCode name, any other
 * exception's is its class name.
 */
package common

fun interface MessageReply {
    fun reply(value: Any?)
}

fun errorEnvelope(error: Throwable): List<Any?> =
    listOf((error as? DataStoreException)?.code?.name ?: error.javaClass.simpleName, error.message, null)
