/*
 * setPriority's answer when its write task ends (code 13), given only if the delayed fallback
 * has not answered; both share the o_2 flag.
 */
package common

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.o_2

class TaskListener(code: Int, private val answered: o_2, private val result: (Result<Unit>) -> Unit) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        if (answered.a) return
        answered.a = true
        result(
            if (task.isSuccessful) Result.success(Unit)
            else Result.failure(task.exception ?: Exception("Unknown error setting priority"))
        )
    }
}
