/* Futures with listeners: a ListenableFuture tells each FutureListener added to it once it is done. */
package futures

import java.util.concurrent.CompletableFuture

fun interface FutureListener {
    fun onDone(future: ListenableFuture<*>)
}

class ListenableFuture<T> : CompletableFuture<T>() {
    fun addListener(listener: FutureListener) {
        whenComplete { _, _ -> listener.onDone(this) }
    }
}
