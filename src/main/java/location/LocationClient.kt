/*
 * A location client: startPositionUpdates(options) starts GPS position updates through Android's
 * LocationManager, and the first location reaches the callback; options holds the client's
 * request options.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest

class LocationClient(context: Context, private val callback: PositionCallback, val options: LocationRequest) {
    private val manager = context.getSystemService(LocationManager::class.java)!!

    fun startPositionUpdates(options: LocationRequest) {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, options, Runnable::run, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                callback.onPosition(location)
            }
        })
    }
}
