/*
 * Message delivery: H_2.b ends the wakeful hold on a delivered intent by clearing its wakeful
 * marker; J_2 is a service bind request whose task source b finishes once its intent is handled.
 */
package W2

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

object H_2 {
    const val WAKEFUL = "com.wixakurye.app.wakeful"

    fun b(intent: Intent) = intent.removeExtra(WAKEFUL)
}

class J_2 {
    val b = TaskCompletionSource<Void?>()
}
