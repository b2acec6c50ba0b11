/*
 * Application class that enables multidex, keeps itself and its context in companion fields, loads
 * a heading typeface from assets, and then copies the saved latitude, longitude and range from
 * AppSharedPrefs into ConnectSettings. All of this runs once in onCreate, in that order, before
 * any activity starts, so ConnectSettings already holds the stored values when other screens read
 * it.
 */
package com.example.compassapplication.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.example.compassapplication.settings.ConnectSettings
import com.example.compassapplication.utils.AppSharedPrefs

class AppController : MultiDexApplication() {

    var adPos = 0

    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        mInstance = this
        appContext = this
        setTypeFace(this)
        appContext = applicationContext

        initSharedPrefs()
    }

    private fun initSharedPrefs() {
        val Lat = AppSharedPrefs.getString("userLatitude", null)
        val Lng = AppSharedPrefs.getString("userLongitude", null)
        // A missing, empty or zero stored value leaves the current ConnectSettings value unchanged.
        if (Lat != null && Lat.isNotEmpty() && Lat.toDouble() != 0.0) {
            ConnectSettings.userLatitude = Lat
            Log.d(TAG, "User latitude set from Sharedprefs")
        }
        if (Lng != null && Lng.isNotEmpty() && Lng.toDouble() != 0.0) {
            ConnectSettings.userLongitude = Lng
            Log.d(TAG, "User longitude set from Sharedprefs")
        }
        // With no saved "Range" key the range becomes 2.
        ConnectSettings.setRange(AppSharedPrefs.getInt("Range", 2))

        Log.d(TAG, "User selected range set from Sharedprefs")
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var mInstance: AppController? = null
        var appContext: Context? = null
            private set
        val TAG = "AppController"
    }

    var headingFont: Typeface? = null

    private fun setTypeFace(ctx: Context) {
        headingFont = Typeface.createFromAsset(ctx.assets, "bariol_regular_webfont.ttf")
    }
}
