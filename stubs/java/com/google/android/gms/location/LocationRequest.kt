// Stand-in for Google Play services' location request (see LocationServices.kt): only the
// interval and the number of updates reach LocationManager.
package com.google.android.gms.location

class LocationRequest private constructor(val intervalMillis: Long, val maxUpdates: Int) {
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, private val intervalMillis: Long) {
        private var maxUpdates = Int.MAX_VALUE
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMaxUpdates(count: Int) = apply { maxUpdates = count }
        fun build() = LocationRequest(intervalMillis, maxUpdates)
    }
}
