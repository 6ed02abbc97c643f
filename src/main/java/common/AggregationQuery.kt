/*
 * Aggregations over a query's server result: each field of the FieldList (count, sum or average
 * of a field path; alias names it) gives one value, in order. The average of nothing is null.
 */
package common

import com.google.firebase.firestore.Document
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import firestore.AggregateSource

abstract class AggregateFieldBase(val path: List<String>?, val alias: String) {
    abstract fun compute(documents: List<Document>): Any?

    protected fun numbers(documents: List<Document>) = documents.mapNotNull { it.get(path!!) as? Number }
}

class CountField(path: List<String>?, alias: String) : AggregateFieldBase(path, alias) {
    override fun compute(documents: List<Document>) = documents.size.toLong()
}

class SumField(path: List<String>?, alias: String) : AggregateFieldBase(path, alias) {
    override fun compute(documents: List<Document>): Number = numbers(documents).let { values ->
        if (values.all { it is Long || it is Int }) values.sumOf { it.toLong() } else values.sumOf { it.toDouble() }
    }
}

class AverageField(path: List<String>?, alias: String) : AggregateFieldBase(path, alias) {
    override fun compute(documents: List<Document>) =
        numbers(documents).takeIf { it.isNotEmpty() }?.map { it.toDouble() }?.average()
}

class FieldList(capacity: Int) : ArrayList<AggregateFieldBase>(capacity)

class AggregationQuery(private val query: Query, private val fields: FieldList) {
    fun get(source: AggregateSource?): List<Any?> = query.get(Source.SERVER).let { documents -> fields.map { it.compute(documents) } }
}
