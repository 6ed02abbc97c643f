/* Priority work for the database's thread (code 1): sets the reference's priority and tells the listener. */
package references

import com.google.firebase.database.DatabaseReference
import nodes.Node
import util.CompletionPair

class PriorityRunnable(
    private val ref: DatabaseReference,
    private val priority: Node,
    private val onComplete: CompletionPair,
    code: Int,
) : Runnable {
    override fun run() {
        ref.repo.setPriority(ref.path, priority.value)
        onComplete.second(null)
    }
}
