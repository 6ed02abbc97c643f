/*
 * Object construction: n_2 makes a new instance through b; s_2.a allocates an instance of a class
 * without running a constructor, through Gson's UnsafeAllocator.
 */
package f3

import com.google.gson.internal.UnsafeAllocator

fun interface n_2 {
    fun b(): Any?
}

class s_2 private constructor() {
    fun a(type: Class<*>): Any = UnsafeAllocator.INSTANCE.newInstance(type)

    companion object {
        @JvmField
        val a = s_2()
    }
}
