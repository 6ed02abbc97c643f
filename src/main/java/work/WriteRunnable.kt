/*
 * Update work for the database's thread: code 4 merges a CompoundUpdate at a reference, code 5
 * queues the parsed update of an on-disconnect handle at the server. The completion listener is
 * told the outcome; value is the update as sent.
 */
package work

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.OnDisconnect
import engine.CompoundUpdate
import util.CompletionPair
import java.util.SortedMap

class WriteRunnable(
    private val target: Any,
    private val update: Any,
    private val onComplete: CompletionPair,
    value: Map<String, Any?>,
    private val code: Int,
) : Runnable {
    override fun run() {
        try {
            if (code == 4) {
                (update as CompoundUpdate).applyTo((target as DatabaseReference).repo)
            } else {
                val repo = (target as OnDisconnect).repo
                @Suppress("UNCHECKED_CAST")
                val merge = CompoundUpdate.fromPathMerge(update as SortedMap<String, Any?>)
                repo.queueOnDisconnect { merge.applyTo(repo) }
            }
            onComplete.second(null)
        } catch (e: Exception) {
            onComplete.second(e)
        }
    }
}
