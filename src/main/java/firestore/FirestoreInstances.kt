/* Keeps one Firestore instance per app name and database id, until terminate drops it. */
package firestore

import com.google.firebase.firestore.FirebaseFirestore

object FirestoreInstances {
    private val instances = HashMap<String, FirebaseFirestore>()

    @Synchronized
    fun forApp(app: FirestoreApp?): FirebaseFirestore = key(app).let { instances.getOrPut(it) { FirebaseFirestore(it) } }

    @Synchronized
    fun remove(app: FirestoreApp?) {
        instances.remove(key(app))
    }

    private fun key(app: FirestoreApp?) = app!!.appName + "/" + app.databaseId
}
