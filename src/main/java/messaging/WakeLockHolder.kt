/*
 * Message delivery: completeWakefulIntent ends the wakeful hold on a delivered intent by clearing
 * its wakeful marker; a BindRequest's task source finishes once its intent is handled.
 */
package messaging

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

object WakeLockHolder {
    const val WAKEFUL = "com.wixakurye.app.wakeful"

    fun completeWakefulIntent(intent: Intent) = intent.removeExtra(WAKEFUL)
}

class BindRequest {
    val taskCompletionSource = TaskCompletionSource<Void?>()
}
