/* Reflection text: b names a constructor the way Gson's ReflectionHelper does. */
package i3

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object c_2 {
    fun b(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)
}
