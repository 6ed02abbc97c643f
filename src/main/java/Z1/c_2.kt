/* Components: c_2 makes a component from its container q_2, which is components.FirebaseContext. */
package Z1

fun interface c_2 {
    fun a(container: q_2): Any?
}

typealias q_2 = components.FirebaseContext
