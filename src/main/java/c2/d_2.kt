/* Receives a future's value (an S1.b_2 or a Y1.b_2) in c. */
package c2

import java.util.concurrent.atomic.AtomicReference

class d_2 {
    val c = AtomicReference<Any?>()
}
