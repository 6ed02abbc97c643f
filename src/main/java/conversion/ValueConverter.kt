/*
 * Turns a channel value into the plain types the database keeps: maps with String keys, lists,
 * strings, numbers and booleans; anything else is rejected.
 */
package conversion

object ValueConverter {
    fun convert(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associate { (key, child) -> key.toString() to convert(child) }
        is Iterable<*> -> value.map(::convert)
        else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
    }
}
