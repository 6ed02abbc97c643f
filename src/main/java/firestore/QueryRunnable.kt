/* queryGet's work for the pool: builds the query and answers its documents as {path, data}. */
package firestore

import callbacks.PigeonReply
import helpers.Queries

class QueryRunnable(
    private val options: ReadOptions?,
    private val app: FirestoreApp?,
    private val path: String?,
    private val isCollectionGroup: Boolean?,
    private val parameters: QueryParameters?,
    private val reply: PigeonReply,
) : Runnable {
    override fun run() = reply.answer {
        Queries.buildQuery(FirestoreInstances.forApp(app), path, isCollectionGroup, parameters)
            .get(Queries.source(options)).map(Queries::document)
    }
}
