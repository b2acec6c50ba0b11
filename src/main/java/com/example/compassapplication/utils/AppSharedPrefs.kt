/*
 * Wraps the app's default SharedPreferences in a singleton so settings are read and written
 * through small typed helpers and shared key constants.
 */
package com.example.compassapplication.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.example.compassapplication.activities.AppController

object AppSharedPrefs {

    /**
     * Built once, on first use of this object, from whatever AppController.appContext holds at
     * that moment.
     */
    private val prefs: SharedPreferences  = PreferenceManager.getDefaultSharedPreferences(AppController.appContext)

    const val USER_LATITUDE = "userLatitude"
    const val USER_LONGITUDE = "userLongitude"
    /**
     * ConnectSettings.setRange stores its value under this key as given, not multiplied by 1000.
     */
    const val RANGE = "Range"

    fun getString(key: String, defaultString: String?): String? {
        return prefs.getString(key, defaultString)
    }

    fun putInt(key: String, value: Int) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        prefs.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }
}
