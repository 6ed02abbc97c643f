/*
 * A location client: h(options) starts GPS position updates through Android's LocationManager,
 * and the first location reaches the callback g; f holds the client's request options.
 */
package x0

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest

class c_2(context: Context, private val g: P3.g_2, val f: LocationRequest) {
    private val manager = context.getSystemService(LocationManager::class.java)!!

    fun h(options: LocationRequest) {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, options, Runnable::run, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                g.a(location)
            }
        })
    }
}
