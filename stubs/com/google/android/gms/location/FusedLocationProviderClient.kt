// Stand-in for Google Play services' fused location provider (play-services-location), whose client
// talks to the Play services app, which is not here. It hands on to Android's LocationManager (GPS,
// the high-accuracy provider): each fix the device reports reaches the LocationCallback as a
// LocationResult. Only the members this app calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A new request with the same callback replaces the earlier one. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper,
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    private companion object {
        // As with Play services, any client of the app removes what another one requested.
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    /** GPS is the high-accuracy provider and LocationManager delivers each fix at once (no batching). */
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMaxUpdateDelayMillis(@Suppress("UNUSED_PARAMETER") millis: Long) = this
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun build() = LocationRequest(minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
