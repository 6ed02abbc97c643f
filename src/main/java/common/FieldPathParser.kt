/* Field paths: a dotted path such as "address.city" names a value inside nested maps. */
package common

object FieldPathParser {
    fun parse(path: String?): List<String> = path!!.split('.')
}
