// Stand-in for AppMetrica's location u (minified name): the last known location of one provider.
package io.appmetrica.analytics.location.impl

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager

class u_2(val provider: String) {
    companion object {
        @SuppressLint("MissingPermission")
        fun a(source: u_2, locationManager: LocationManager): Location? =
            locationManager.getLastKnownLocation(source.provider)
    }
}
