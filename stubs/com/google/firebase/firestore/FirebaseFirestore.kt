/*
 * Stand-in for Cloud Firestore, client and server, in memory. Each database key has a server
 * (documents by path) and a local store (the client's cache and its pending writes) that outlive
 * one client. Writes reach the server at once while the network is on and wait in the local store
 * while it is off; reads come from the server, or from the cache by choice or while offline.
 * Operations log through android.util.Log while logging is on.
 */
package com.google.firebase.firestore

import android.util.Log
import common.DataStoreException
import common.ErrorCode
import org.json.JSONObject
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

enum class Source { DEFAULT, SERVER, CACHE }

typealias Documents = MutableMap<String, Map<String, Any?>>

class Document(val path: String, val data: Map<String, Any?>?) {
    fun get(field: List<String>): Any? = field.fold(data as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }
}

class FirebaseFirestore(key: String) {
    private class Local {
        val cache: Documents = TreeMap()
        val pending = ArrayList<Map<String, Map<String, Any?>?>>()
        var sent = 0
    }

    private val server: Documents = synchronized(servers) { servers.getOrPut(key) { TreeMap() } }
    private val local = synchronized(locals) { locals.getOrPut(key) { Local() } }
    private val lock = ReentrantLock()
    private val flushed = lock.newCondition()
    private var networkEnabled = true
    private var started = false
    private var terminated = false
    private val namedQueries = HashMap<String, Query>()
    var indexAutoCreation = false
    var indexConfiguration: JSONObject? = null
        private set

    fun collection(path: String) = query { it.substringBeforeLast('/', "") == path }

    fun collectionGroup(id: String) = query { it.substringBeforeLast('/', "").substringAfterLast('/') == id }

    fun query(selects: (String) -> Boolean) = Query(this, selects)

    fun batch() = WriteBatch(this)

    fun get(path: String, source: Source = Source.DEFAULT) = Document(path, documents(source)[path])

    fun getNamedQuery(name: String): Query? = lock.withLock { namedQueries[name] }

    fun putNamedQuery(name: String, query: Query) = lock.withLock { namedQueries[name] = query }

    fun documents(source: Source): Map<String, Map<String, Any?>> = lock.withLock {
        open("read from $source")
        when {
            source == Source.CACHE || (source == Source.DEFAULT && !networkEnabled) -> TreeMap(local.cache)
            !networkEnabled -> throw DataStoreException("Failed to get documents from server: the client is offline", ErrorCode.UNAVAILABLE, null)
            else -> TreeMap(server).also { local.cache.putAll(it) }
        }
    }

    fun commit(writes: List<(Documents) -> Unit>) = lock.withLock {
        open("commit")
        val before = if (networkEnabled) server else local.cache
        val after = TreeMap(before).also { documents -> writes.forEach { it(documents) } }
        val changes = (before.keys + after.keys).filter { before[it] != after[it] }.associateWith { after[it] }
        log("committed ${changes.keys}")
        applyTo(local.cache, changes)
        if (networkEnabled) applyTo(server, changes) else local.pending += changes
    }

    fun disableNetwork() = lock.withLock {
        open("disable network")
        networkEnabled = false
    }

    fun enableNetwork() = lock.withLock {
        open("enable network")
        networkEnabled = true
        local.pending.forEach { applyTo(server, it) }
        local.sent += local.pending.size
        local.pending.clear()
        flushed.signalAll()
    }

    fun waitForPendingWrites() = lock.withLock {
        open("wait for pending writes")
        val target = local.sent + local.pending.size
        while (local.sent < target && !terminated) flushed.await()
    }

    fun terminate() = lock.withLock {
        log("terminate")
        terminated = true
        flushed.signalAll()
    }

    fun clearPersistence() = lock.withLock {
        if (started && !terminated) {
            throw DataStoreException("Persistence can be cleared only before the client starts or after it terminates", ErrorCode.FAILED_PRECONDITION, null)
        }
        log("clear persistence")
        local.cache.clear()
        local.pending.clear()
    }

    fun setIndexConfiguration(configuration: JSONObject) = lock.withLock {
        open("set index configuration")
        indexConfiguration = configuration
    }

    fun deleteAllIndexes() = lock.withLock {
        open("delete all indexes")
        indexConfiguration = null
    }

    private fun open(operation: String) {
        if (terminated) throw DataStoreException("The client has already been terminated", ErrorCode.FAILED_PRECONDITION, null)
        started = true
        log(operation)
    }

    private fun applyTo(documents: Documents, changes: Map<String, Map<String, Any?>?>) = changes.forEach { (path, data) ->
        if (data == null) documents.remove(path) else documents[path] = data
    }

    companion object {
        private val servers = HashMap<String, Documents>()
        private val locals = HashMap<String, Local>()

        @Volatile
        var logging = false
            private set

        fun setLoggingEnabled(enabled: Boolean) {
            logging = enabled
        }

        private fun log(message: String) {
            if (logging) Log.d("Firestore", message)
        }
    }
}

class Query(
    private val store: FirebaseFirestore,
    private val selects: (String) -> Boolean,
    private val filters: List<(Document) -> Boolean> = emptyList(),
    private val order: Comparator<Document>? = null,
    private val max: Long? = null,
) {
    fun where(field: List<String>, op: String, value: Any?): Query {
        val test: (Int?) -> Boolean = when (op) {
            "==" -> { c -> c == 0 }
            "!=" -> { c -> c != 0 }
            "<" -> { c -> c != null && c < 0 }
            "<=" -> { c -> c != null && c <= 0 }
            ">" -> { c -> c != null && c > 0 }
            ">=" -> { c -> c != null && c >= 0 }
            else -> throw IllegalArgumentException("Unsupported operator: $op")
        }
        return Query(store, selects, filters + { d -> d.get(field)?.let { test(compare(it, value)) } == true }, order, max)
    }

    fun orderBy(field: List<String>, descending: Boolean): Query {
        val byField = Comparator<Document> { x, y -> compare(x.get(field), y.get(field)) ?: 0 }.let { if (descending) it.reversed() else it }
        return Query(store, selects, filters + { it.get(field) != null }, order?.thenComparing(byField) ?: byField, max)
    }

    fun limit(count: Long) = Query(store, selects, filters, order, count)

    fun get(source: Source): List<Document> {
        val found = store.documents(source).filterKeys(selects).map { (path, data) -> Document(path, data) }
            .filter { document -> filters.all { it(document) } }
        val sorted = order?.let { found.sortedWith(it) } ?: found
        return max?.let { sorted.take(it.toInt()) } ?: sorted
    }

    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> null
    }
}

class WriteBatch(private val store: FirebaseFirestore) {
    private val writes = ArrayList<(Documents) -> Unit>()

    fun set(path: String, data: Map<String, Any?>, merge: Boolean) = apply {
        writes += { it[path] = if (merge) merged(it[path] ?: emptyMap(), data) else data }
    }

    fun update(path: String, data: Map<String, Any?>) = apply {
        writes += { documents ->
            val old = documents[path] ?: throw DataStoreException("No document to update: $path", ErrorCode.NOT_FOUND, null)
            documents[path] = data.entries.fold(old) { document, (field, value) -> withField(document, field.split('.'), value) }
        }
    }

    fun delete(path: String) = apply { writes += { it.remove(path) } }

    fun commit() = store.commit(writes)

    private fun merged(old: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> = data.entries.fold(old) { document, (field, value) ->
        val inner = document[field]
        @Suppress("UNCHECKED_CAST")
        document + (field to if (value is Map<*, *> && inner is Map<*, *>) merged(inner as Map<String, Any?>, value as Map<String, Any?>) else value)
    }

    private fun withField(document: Map<String, Any?>, field: List<String>, value: Any?): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        val inner = document[field[0]] as? Map<String, Any?> ?: emptyMap()
        return document + (field[0] to if (field.size == 1) value else withField(inner, field.drop(1), value))
    }
}
