/*
 * Firestore channel requests and options: the app and database, a document input, read options,
 * query parameters (where triples of field, operator and value; orderBy pairs of field and
 * descending; limit), aggregate requests, batch write commands and index manager requests.
 */
package firestore

import com.google.firebase.firestore.Source

data class FirestoreApp(val appName: String, val databaseId: String = "(default)")

data class FirestoreInput(val path: String, val data: Map<String, Any?>? = null, val merge: Boolean = false)

data class ReadOptions(val source: Source = Source.DEFAULT)

data class QueryParameters(
    val where: List<List<Any?>>? = null,
    val orderBy: List<List<Any?>>? = null,
    val limit: Long? = null,
)

enum class AggregateType { COUNT, SUM, AVERAGE }

data class AggregateRequest(val type: AggregateType, val field: String? = null)

enum class AggregateSource { SERVER }

enum class WriteType { SET, UPDATE, DELETE }

data class WriteCommand(val type: WriteType, val input: FirestoreInput)

enum class FirestoreRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }
