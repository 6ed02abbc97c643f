/* The component container: gives the held component of a requested type. */
package components

class FirebaseContext(private vararg val components: Any) {
    fun <T> get(type: Class<T>): T = type.cast(components.first { type.isInstance(it) })
}
