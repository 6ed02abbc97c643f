/*
 * Realtime Database channel requests, and DatabaseInstances, which keeps one database per app
 * name and URL.
 */
package firebase.database.messages

import com.google.firebase.database.FirebaseDatabase

data class DatabasePigeonFirebaseApp(val appName: String, val databaseURL: String? = null)

data class DatabaseReferenceRequest(val path: String, val value: Any?, val priority: Any? = null)

data class UpdateRequest(val path: String, val value: Map<String, Any?>)

object DatabaseInstances {
    private val databases = HashMap<DatabasePigeonFirebaseApp, FirebaseDatabase>()

    @Synchronized
    fun forApp(app: DatabasePigeonFirebaseApp): FirebaseDatabase = databases.getOrPut(app) { FirebaseDatabase() }
}
