/* A priority as the database keeps it (value); BlankNode.instance is the empty one. */
package nodes

open class Node(val value: Any?)

class BlankNode private constructor() : Node(null) {
    companion object {
        @JvmField
        val instance = BlankNode()
    }
}
