/* A shared flag: a is set once an answer has been given, so the other path stays quiet. */
package kotlin.jvm.internal

class o_2 {
    @JvmField
    var a = false
}
