/* Futures with listeners: b_2 tells each a_2 added through a once it is done. */
package P2

import java.util.concurrent.CompletableFuture

fun interface a_2 {
    fun c(future: b_2<*>)
}

class b_2<T> : CompletableFuture<T>() {
    fun a(listener: a_2) {
        whenComplete { _, _ -> listener.c(this) }
    }
}
