/*
 * Instance-level Firestore work for the pool; code picks it: 22 clearPersistence, 23 enableNetwork,
 * 24 terminate, 26 setLoggingEnabled (value the flag), 27 disableNetwork, 28 waitForPendingWrites.
 * For the others value is the FirestoreApp.
 */
package common

import callbacks.PigeonReply
import com.google.firebase.firestore.FirebaseFirestore
import firestore.FirestoreApp
import firestore.FirestoreInstances

class PooledTask(private val code: Int, private val value: Any?, private val reply: PigeonReply) : Runnable {
    override fun run() = reply.answer {
        if (code == 26) return@answer FirebaseFirestore.setLoggingEnabled(value == true)
        val store = FirestoreInstances.forApp(value as FirestoreApp?)
        when (code) {
            22 -> store.clearPersistence()
            23 -> store.enableNetwork()
            24 -> store.terminate().also { FirestoreInstances.remove(value) }
            27 -> store.disableNetwork()
            else -> store.waitForPendingWrites()
        }
    }
}
