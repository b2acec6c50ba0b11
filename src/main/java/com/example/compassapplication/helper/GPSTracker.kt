package com.example.compassapplication.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings

/**
 * Looks up the last known location of the enabled GPS or network provider once, on construction.
 * The fields are only read afterwards, so they may be read from any thread. canGetLocation() tells
 * whether a provider is enabled; without a known location (or the permission) the coordinates stay 0,0.
 */
class GPSTracker(private val activity: Activity) {

    var latitude = 0.0
        private set
    var longitude = 0.0
        private set
    private var location: Location? = null
    private var providerEnabled = false

    init {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    providerEnabled = true
                    if (location == null) location = manager.getLastKnownLocation(provider)
                }
            } catch (e: SecurityException) {
                // no location permission
            } catch (e: IllegalArgumentException) {
                // provider not present on this device
            }
        }
        location?.let {
            latitude = it.latitude
            longitude = it.longitude
        }
    }

    fun canGetLocation(): Boolean = providerEnabled

    /** Offers to open the location settings. */
    fun showSettingsAlert() {
        AlertDialog.Builder(activity)
            .setTitle("GPS settings")
            .setMessage("Location is not available. Do you want to open the location settings?")
            .setPositiveButton("Settings") { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .show()
    }
}
