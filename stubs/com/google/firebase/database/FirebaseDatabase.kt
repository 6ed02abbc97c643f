/*
 * Stand-in for the Realtime Database, client and server: one in-memory tree of plain values per
 * database, written on the database's own single thread, with priorities kept beside the values.
 * On-disconnect writes wait at the "server" until disconnect() plays a dropped connection.
 */
package com.google.firebase.database

import nodes.Node
import java.util.concurrent.Executors

class FirebaseDatabase {
    val repo = Repo()

    fun getReference(path: String) = DatabaseReference("/" + path.trim('/'), repo)
}

class DatabaseReference(val path: String, val repo: Repo) {
    fun onDisconnect() = OnDisconnect(path, repo)
}

class OnDisconnect(val path: String, val repo: Repo) {
    fun scheduleSet(value: Any?, priority: Node) = repo.queueOnDisconnect {
        repo.set(path, value)
        repo.setPriority(path, priority.value)
    }
}

class Repo {
    private val thread = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val tree = HashMap<String, Any?>()
    private val priorities = HashMap<String, Any>()
    private val onDisconnect = ArrayList<Runnable>()

    fun scheduleNow(work: Runnable) = thread.execute(work)

    @Synchronized
    fun set(path: String, value: Any?) {
        val segments = segments(path)
        var node = tree
        for (segment in segments.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[segment] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[segment] = it }
        }
        if (value == null) node.remove(segments.last()) else node[segments.last()] = plain(value)
    }

    @Synchronized
    fun setPriority(path: String, priority: Any?) {
        if (priority == null) priorities.remove(path) else priorities[path] = priority
    }

    @Synchronized
    fun read(path: String): Any? =
        if (path.endsWith("/.priority")) priorities[path.removeSuffix("/.priority")]
        else segments(path).fold(tree as Any?) { node, segment -> (node as? Map<*, *>)?.get(segment) }

    @Synchronized
    fun queueOnDisconnect(write: Runnable) {
        onDisconnect += write
    }

    @Synchronized
    fun disconnect() {
        onDisconnect.forEach(Runnable::run)
        onDisconnect.clear()
    }

    private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    private fun plain(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(HashMap()) { (key, child) -> key.toString() to plain(child) } else value
}
