package com.example.compassapplication.settings

import com.example.compassapplication.utils.AppSharedPrefs

object ConnectSettings {
    var userLatitude: String? = null
    var userLongitude: String? = null
    /**
     * Starts in the multiplied scale; the stored preference is never read back here.
     */
    private var range = 2000

    // The preference keeps the value as given; the in-memory range is that value times 1000.
    fun setRange(value: Int) {
        AppSharedPrefs.putInt(AppSharedPrefs.RANGE, value)
        range = value * 1000
    }
}
