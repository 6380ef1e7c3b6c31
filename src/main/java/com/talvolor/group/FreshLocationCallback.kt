/*
 * Waits for a location result that passes the activity's isSafeRecentLocation check with a 30 s
 * argument, then removes the activity's registered callback, clears it and reports the location
 * with no error.
 */
package com.talvolor.group

import android.location.Location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class FreshLocationCallback(
    private val activity: MainActivity,
    private val done: (Location?, String?) -> Unit,
) : LocationCallback() {
    override fun onLocationResult(r: LocationResult) {
        val loc = r.lastLocation
        // Rejected results are dropped and updates stay registered, so a later result can still
        // finish the request.
        if (!activity.isSafeRecentLocation(loc, 30_000L)) return
        activity.locationCallback?.let { activity.fused.removeLocationUpdates(it) }
        activity.locationCallback = null
        done(loc, null)
    }
}
