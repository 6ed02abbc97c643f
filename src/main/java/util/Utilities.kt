/*
 * Database helpers: check fails on a broken assumption; newCompletionPair gives a write's task and
 * the listener that completes it (null for success, else the failure).
 */
package util

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

typealias CompletionPair = Pair<Task<Void?>, (Exception?) -> Unit>

object Utilities {
    fun check(condition: Boolean) {
        if (!condition) throw IllegalStateException("Check failed")
    }

    fun newCompletionPair(): CompletionPair {
        val source = TaskCompletionSource<Void?>()
        return source.task to { error: Exception? -> if (error == null) source.setResult(null) else source.setException(error) }
    }
}
