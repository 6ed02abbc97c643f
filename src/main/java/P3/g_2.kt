/*
 * Position callback of one location request: a(location) answers the pending result with the
 * position, onError(code) with the m3.k_2 error of that code.
 */
package P3

import android.location.Location
import io.flutter.plugin.common.MethodChannel

class g_2(private val result: MethodChannel.Result) {
    fun a(location: Location) = result.success(
        mapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy.toDouble(),
            "timestamp" to location.time,
        )
    )

    fun onError(code: Int) = result.error(m3.k_2.b(code), m3.k_2.a(code), null)
}
