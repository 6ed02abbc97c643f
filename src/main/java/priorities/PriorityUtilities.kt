/* Priority parsing: null, a string or a number (kept as a double); anything else is rejected. */
package priorities

import nodes.BlankNode
import nodes.Node

object PriorityUtilities {
    fun parsePriority(path: String, value: Any?): Node = when (value) {
        null -> BlankNode.instance
        is String -> Node(value)
        is Number -> Node(value.toDouble())
        else -> throw IllegalArgumentException("Invalid priority at $path: it must be a string, a number or null")
    }
}
