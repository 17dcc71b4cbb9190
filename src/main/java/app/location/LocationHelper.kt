/*
 * Requests GPS fixes, turns each fix into a Place through Geocoder and passes the raw coordinates
 * to every registered listener. prepare must run before start, because start does nothing while
 * the manager is null. Each fix overwrites lastLocation, which becomes null when geocoding fails
 * or finds no address.
 */
package app.location

import android.annotation.SuppressLint
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.galtavex.xmct.application.App
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The device's location from Android's LocationManager, named by Geocoder.
 */
object LocationHelper : LocationListener {

    interface Listener {
        fun onLocationUpdate(latitude: Double, longitude: Double, coordinateAbnormal: Boolean): Boolean
    }

    class Place(
        val province: String?,
        val city: String?,
        val cityCode: String?,
        val district: String?,
        val adCode: String?
    )

    private val listeners = CopyOnWriteArraySet<Listener>()
    private var manager: LocationManager? = null
    private var lastLocation: Place? = null

    fun prepare() {
        manager = App.getContext().getSystemService(LocationManager::class.java)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Fixes arrive at most once a minute, with no minimum distance, on the main looper.
        manager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60_000L, 0f, this, Looper.getMainLooper())
    }

    fun getLastLocation() = lastLocation

    override fun onLocationChanged(location: Location) {
        @Suppress("DEPRECATION")
        val address = runCatching {
            // Geocoder failures are swallowed by runCatching, and only the first address is kept.
            Geocoder(App.getContext(), Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)
        }.getOrNull()?.firstOrNull()
        // cityCode is filled from the postal code and adCode from the country code.
        lastLocation = address?.run { Place(adminArea, locality, postalCode, subLocality, countryCode) }
        listeners.forEach {
            // Listeners' Boolean return values are ignored, and coordinateAbnormal is true for
            // fixes from a mock provider.
            @Suppress("DEPRECATION")
            it.onLocationUpdate(location.latitude, location.longitude, location.isFromMockProvider)
        }
    }
}
