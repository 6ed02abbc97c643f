/*
 * Database path checks. parseUpdate checks an update's keys, read as child paths under path, and
 * gives the absolute child paths with their values, sorted; ".priority" values are parsed as
 * priorities. validateWritablePath rejects a path whose first segment starts with ".".
 */
package util

import priorities.PriorityUtilities
import java.util.SortedMap
import java.util.TreeMap

object Validation {
    private val forbidden = Regex("[.#$\\[\\]]")

    fun parseUpdate(path: String, update: Map<String, Any?>): SortedMap<String, Any?> {
        val parsed = TreeMap<String, Any?>()
        for ((key, value) in update) {
            val segments = key.split('/').filter { it.isNotEmpty() }
            require(segments.isNotEmpty() && segments.withIndex().all { (i, segment) ->
                !forbidden.containsMatchIn(segment) || (segment == ".priority" && i == segments.lastIndex)
            }) { "Invalid key in update: $key" }
            val child = path.trimEnd('/') + "/" + segments.joinToString("/")
            validateWritablePath(child)
            parsed[child] = if (segments.last() == ".priority") PriorityUtilities.parsePriority(child, value) else value
        }
        for (ancestor in parsed.keys) {
            require(parsed.keys.none { it.startsWith("$ancestor/") }) { "Path $ancestor is an ancestor of another path in the update" }
        }
        return parsed
    }

    fun validateWritablePath(path: String) =
        require(!path.trimStart('/').startsWith(".")) { "Invalid write location: $path" }
}
