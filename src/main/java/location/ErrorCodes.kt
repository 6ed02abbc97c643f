/*
 * Location error codes: code(n) is the code name and description(n) the description of error n
 * (2 = error while acquiring position, 3 = location services disabled).
 */
package location

object ErrorCodes {
    fun code(n: Int): String = when (n) {
        2 -> "ERROR_WHILE_ACQUIRING_POSITION"
        3 -> "LOCATION_SERVICES_DISABLED"
        else -> "UNKNOWN_ERROR"
    }

    fun description(n: Int): String = when (n) {
        2 -> "An unexpected error occurred while trying to acquire the device's position."
        3 -> "Location services are disabled."
        else -> "An unknown error occurred."
    }
}
