/*
 * Location settings: the response holds the settings result, whose states tell whether GPS and
 * network location are usable.
 */
package location

class LocationSettingsResponse(val result: LocationSettingsResult)

class LocationSettingsResult(val states: LocationSettingsStates?)

class LocationSettingsStates(val isGpsUsable: Boolean, val isNetworkLocationUsable: Boolean)
