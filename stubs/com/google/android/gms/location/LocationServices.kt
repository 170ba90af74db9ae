// Stand-in for Google Play services' fused location API, which needs the Play services app that
// these machines lack. Only the members that DriverLocationTracker calls; each hands on to the
// platform's LocationManager (GPS provider), so fixes given to the platform reach the tracker.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Sends fused-location calls to the platform LocationManager's GPS provider, keeping one platform
 * listener per LocationCallback so that a later request or removal for the same callback drops its
 * earlier listener.
 */
object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        // The platform's GPS provider gives no coarse first fix, so there is nothing to wait for.
        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** Answers with the platform's last GPS fix, or null when it has none. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        synchronized(listeners) { listeners.put(callback, listener) }?.let(locationManager::removeUpdates)
        // The request's priority and intervalMillis are ignored here: only minUpdateIntervalMillis
        // paces updates, unlike the fused provider, which also weighs priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let(locationManager::removeUpdates)
        return Tasks.forResult(null)
    }
}
