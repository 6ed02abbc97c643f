/*
 * Firestore query work for the pool; code picks the body. 2 aggregateQuery (a the
 * AggregationQuery, b the source, c the requests, d the PigeonReply) answers [type, field, value]
 * per request. 3 executePipeline (a the app, b the stages, c the options, d the PigeonReply).
 * 4 namedQueryGet (a the app, b the name, c the PigeonReply, d the ReadOptions) runs the query kept
 * under that name.
 */
package runners

import callbacks.PigeonReply
import common.AggregationQuery
import common.DataStoreException
import common.ErrorCode
import firestore.AggregateRequest
import firestore.AggregateSource
import firestore.FirestoreApp
import firestore.FirestoreInstances
import firestore.ReadOptions
import helpers.Queries

class PooledRunnable(private val a: Any?, private val b: Any?, private val c: Any?, private val d: Any?, private val code: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() = ((if (code == 4) c else d) as PigeonReply).answer {
        when (code) {
            2 -> (c as List<AggregateRequest>).zip((a as AggregationQuery).get(b as AggregateSource?))
                .map { (request, value) -> listOf(request.type, request.field, value) }
            3 -> Queries.pipeline(FirestoreInstances.forApp(a as FirestoreApp?), b as List<Map<String, Any?>>)
            else -> (FirestoreInstances.forApp(a as FirestoreApp?).getNamedQuery(b as String)
                ?: throw DataStoreException("Named query $b has not been found", ErrorCode.NOT_FOUND, null))
                .get(Queries.source(d as ReadOptions?)).map(Queries::document)
        }
    }
}
