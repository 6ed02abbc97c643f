/*
 * Location error codes: b(n) is the code name and a(n) the description of error n
 * (2 = error while acquiring position, 3 = location services disabled); d joins three strings.
 */
package m3

object k_2 {
    fun b(n: Int): String = when (n) {
        2 -> "ERROR_WHILE_ACQUIRING_POSITION"
        3 -> "LOCATION_SERVICES_DISABLED"
        else -> "UNKNOWN_ERROR"
    }

    fun a(n: Int): String = when (n) {
        2 -> "An unexpected error occurred while trying to acquire the device's position."
        3 -> "Location services are disabled."
        else -> "An unknown error occurred."
    }

    fun d(a: String?, b: String?, c: String?): String = "$a$b$c"
}
