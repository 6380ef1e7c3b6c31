// Stand-in for Google Play services' fused location provider, a host program that this build
// cannot have: the same calls, handed to android.location.LocationManager's GPS provider.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
