/*
 * Work posted for later or handed to the pool; code picks the body. 8: setPriority's fallback
 * (a the shared answered flag, b the write task, c the ReplyCallback) answers success once, if
 * nothing has answered and the write is still running. Firestore (a the app, b the request, c the
 * PigeonReply; 11 swaps a and b): 10 setIndexConfiguration (JSON text), 11 document get,
 * 12 update, 13 delete, 14 index manager request, 15 batch commit, 16 set.
 */
package runners

import callbacks.PigeonReply
import com.google.android.gms.tasks.Task
import firestore.FirestoreApp
import firestore.FirestoreInput
import firestore.FirestoreInstances
import firestore.FirestoreRequest
import firestore.WriteCommand
import firestore.WriteType
import firestore.add
import helpers.Queries
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DelayedRunnable(private val a: Any?, private val b: Any?, private val c: Any?, private val code: Int) : Runnable {
    override fun run() {
        if (code == 8) {
            val answered = a as Ref.BooleanRef
            if (!answered.element && !(b as Task<*>).isComplete) {
                answered.element = true
                @Suppress("UNCHECKED_CAST")
                (c as (Result<Unit>) -> Unit)(Result.success(Unit))
            }
            return
        }
        (c as PigeonReply).answer {
            val store = FirestoreInstances.forApp((if (code == 11) b else a) as FirestoreApp?)
            val request = if (code == 11) a else b
            when (code) {
                10 -> store.setIndexConfiguration(JSONObject(request as String))
                11 -> Queries.document(store.get((request as FirestoreInput).path))
                12 -> store.batch().add(WriteCommand(WriteType.UPDATE, request as FirestoreInput)).commit()
                13 -> store.batch().add(WriteCommand(WriteType.DELETE, request as FirestoreInput)).commit()
                14 -> when (request as FirestoreRequest) {
                    FirestoreRequest.ENABLE_INDEX_AUTO_CREATION -> { store.indexAutoCreation = true }
                    FirestoreRequest.DISABLE_INDEX_AUTO_CREATION -> { store.indexAutoCreation = false }
                    FirestoreRequest.DELETE_ALL_INDEXES -> store.deleteAllIndexes()
                }
                15 -> store.batch().apply { (request as List<*>).forEach { add(it as WriteCommand) } }.commit()
                else -> store.batch().add(WriteCommand(WriteType.SET, request as FirestoreInput)).commit()
            }
        }
    }
}
