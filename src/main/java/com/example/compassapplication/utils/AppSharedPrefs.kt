package com.example.compassapplication.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.example.compassapplication.activities.AppController

object AppSharedPrefs {

    /**
     * The default preferences of the current application (AppController.appContext must already be
     * set). Looked up on each use, so a newly created application is never served an older one's.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(AppController.appContext)

    const val USER_LATITUDE = "userLatitude"
    const val USER_LONGITUDE = "userLongitude"
    const val RANGE = "Range"

    fun getString(key: String, defaultString: String?): String? {
        return prefs.getString(key, defaultString)
    }

    fun putInt(key: String, value: Int) {
        // apply() writes to disk in the background; later reads see the value immediately.
        prefs.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }
}
