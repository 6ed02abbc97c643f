/*
 * Position callback of one location request: onPosition(location) answers the pending result with
 * the position, onError(code) with the ErrorCodes error of that code.
 */
package location

import android.location.Location
import io.flutter.plugin.common.MethodChannel

class PositionCallback(private val result: MethodChannel.Result) {
    fun onPosition(location: Location) = result.success(
        mapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy.toDouble(),
            "timestamp" to location.time,
        )
    )

    fun onError(code: Int) = result.error(ErrorCodes.code(code), ErrorCodes.description(code), null)
}
