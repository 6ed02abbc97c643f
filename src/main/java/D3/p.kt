/*
 * Method channel types: p handles a call, o_2 is the call (a: the method name), q_2 answers it
 * (c: success, b: error with code, message and details, a: not implemented).
 */
package D3

fun interface p {
    fun onMethodCall(call: o_2, result: q_2)
}

class o_2(val a: String?)

interface q_2 {
    fun c(value: Any?)
    fun b(code: String?, message: String?, details: Any?)
    fun a()
}
