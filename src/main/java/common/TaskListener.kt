/*
 * setPriority's answer when its write task ends (code 13), given only if the delayed fallback
 * has not answered; both share the answered flag.
 */
package common

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref

class TaskListener(code: Int, private val answered: Ref.BooleanRef, private val result: (Result<Unit>) -> Unit) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        if (answered.element) return
        answered.element = true
        result(
            if (task.isSuccessful) Result.success(Unit)
            else Result.failure(task.exception ?: Exception("Unknown error setting priority"))
        )
    }
}
