/*
 * Query building: buildQuery makes a collection or collection-group query with the parameters'
 * where, orderBy and limit; pipeline runs stage maps {stage, args} whose first stage is
 * collection, collection_group, documents or database, then where, sort and limit. Documents are
 * answered as {path, data}.
 */
package helpers

import com.google.firebase.firestore.Document
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import common.FieldPathParser
import firestore.QueryParameters
import firestore.ReadOptions

/**
 * Both builders reassign one query step by step and share where, which splits a dotted field name
 * into a path, so "a.b" filters on key b inside map a. Callers of buildQuery pick the read source
 * through source, while pipeline always reads with Source.DEFAULT. The object keeps no state.
 */
object Queries {
    fun buildQuery(store: FirebaseFirestore, path: String?, isCollectionGroup: Boolean?, parameters: QueryParameters?): Query {
        // Steps run in a fixed order whatever the parameters hold: every where filter, then every
        // orderBy, then the limit. A null path fails here at the !! check.
        var query = if (isCollectionGroup == true) store.collectionGroup(path!!) else store.collection(path!!)
        // Each where entry is destructured as its first three items, so an entry with fewer than
        // three throws.
        parameters?.where?.forEach { (field, op, value) -> query = where(query, field, op, value) }
        // Only a descending value of exactly true sorts descending; null or false sorts ascending.
        parameters?.orderBy?.forEach { (field, descending) -> query = query.orderBy(FieldPathParser.parse(field as String), descending == true) }
        parameters?.limit?.let { query = query.limit(it) }
        return query
    }

    fun pipeline(store: FirebaseFirestore, stages: List<Map<String, Any?>>): Map<String, Any?> {
        // An empty stage list throws here, because first() has no element to give.
        val first = stages.first()
        val from = first["args"] as List<*>
        var query = when (first["stage"]) {
            "collection" -> store.collection(from[0] as String)
            "collection_group" -> store.collectionGroup(from[0] as String)
            "documents" -> store.query { it in from }
            "database" -> store.query { true }
            else -> throw IllegalArgumentException("A pipeline must start with collection, collection_group, documents or database")
        }
        for (stage in stages.drop(1)) {
            val args = stage["args"] as List<*>
            // A sort stage is descending only when its second argument is the string "descending";
            // without one it sorts ascending.
            query = when (stage["stage"]) {
                "where" -> where(query, args[0], args[1], args[2])
                "sort" -> query.orderBy(FieldPathParser.parse(args[0] as String), args.getOrNull(1) == "descending")
                "limit" -> query.limit((args[0] as Number).toLong())
                else -> throw IllegalArgumentException("Unknown pipeline stage: ${stage["stage"]}")
            }
        }
        // executionTime is the clock time in milliseconds when the results were read, not how long
        // the pipeline took.
        return mapOf("results" to query.get(Source.DEFAULT).map(::document), "executionTime" to System.currentTimeMillis())
    }

    /**
     * Null options give Source.DEFAULT, the same as default ReadOptions.
     */
    fun source(options: ReadOptions?) = options?.source ?: Source.DEFAULT

    fun document(document: Document) = mapOf("path" to document.path, "data" to document.data)

    private fun where(query: Query, field: Any?, op: Any?, value: Any?) =
        query.where(FieldPathParser.parse(field as String), op as String, value)
}
