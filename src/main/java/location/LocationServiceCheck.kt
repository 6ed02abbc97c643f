/* Holds the pending method-call result of a location-service check. */
package location

import io.flutter.plugin.common.MethodChannel

class LocationServiceCheck(val result: MethodChannel.Result)
