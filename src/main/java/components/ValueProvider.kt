/* A component factory: create makes the component from its container. */
package components

fun interface ValueProvider {
    fun create(container: FirebaseContext): Any?
}
