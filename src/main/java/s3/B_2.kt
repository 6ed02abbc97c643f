/* Holds the pending method-call result (a) of a location-service check. */
package s3

import io.flutter.plugin.common.MethodChannel

class B_2(val a: MethodChannel.Result)
