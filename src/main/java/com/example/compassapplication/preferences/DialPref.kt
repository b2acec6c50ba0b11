/*
 * Reads and writes one integer in a private preferences file; every read goes to storage and gives
 * 1 when nothing was saved.
 */
package com.example.compassapplication.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Class to store the chosen compass dial (1 to 5) in shared preferences
 */
class DialPref(_context: Context) {

    private val pref: SharedPreferences = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    var dialValue: Int
        get() = pref.getInt(DIAL_VALUE, 1)
        set(value) {
            // commit() writes synchronously, so a read right after sees the new value.
            pref.edit().putInt(DIAL_VALUE, value).commit()
        }

    companion object {
        private const val PREF_NAME = "DialPref"
        const val DIAL_VALUE = "dial_value"
    }
}
