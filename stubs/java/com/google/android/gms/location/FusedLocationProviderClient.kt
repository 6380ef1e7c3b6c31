// Stand-in for Google Play services' fused location client (see LocationServices.kt): each call
// is served by LocationManager's GPS provider and answered with real play-services-tasks Tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Only the GPS provider's last known fix is given, unlike the fused provider, which draws on
     * all its sources.
     */
    val lastLocation: Task<Location?>
        get() = call { manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> = call {
        removeLocationUpdates(callback)
        var left = request.maxUpdates
        val listener = LocationListener { location ->
            if (--left <= 0) removeLocationUpdates(callback)
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        null
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> = call {
        listeners.remove(callback)?.let(manager::removeUpdates)
        null
    }

    /**
     * Here priority is ignored and only GPS answers, unlike the fused provider, which chooses its
     * sources by priority.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        try {
            manager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, Runnable::run) { result.trySetResult(it) }
        } catch (e: Exception) {
            result.trySetException(e)
        }
        return result.task
    }

    private fun <T> call(work: () -> T): Task<T> = try { Tasks.forResult(work()) } catch (e: Exception) { Tasks.forException(e) }
}
