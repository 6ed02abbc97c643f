/* Answers a database message when its write task ends (code names the message). */
package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class CompletionListener(private val result: (Result<Unit>) -> Unit, code: Int) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) =
        result(if (task.isSuccessful) Result.success(Unit) else Result.failure(task.exception!!))
}
