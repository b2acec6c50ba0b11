/*
 * Computes prayer times the same way as CalculatePrayerTime and also logs the chosen Asr juristic,
 * calculation method and high-latitude adjustment. NamazTimings settles the time zone in hours and
 * loads the three numeric preferences from LocationPref. It maps them onto settings of its own
 * long-lived PrayTime and sets tuning. It returns the computed times with "1" prepended at index
 * 0.
 */
package com.example.compassapplication.helper

import android.content.Context
import android.util.Log
import com.example.compassapplication.preferences.LocationPref
import java.util.Calendar
import java.util.TimeZone

class CalculatePrayerTimeHome(context: Context) {

    private val prayers: PrayTime
    private var adjustment: Int = 0
    private var juristic: Int = 0
    private var method: Int = 0
    private var timezone: Double = 0.0
    private val locPref: LocationPref = LocationPref(context)

    init {
        this.prayers = PrayTime()

        // These values are overwritten from LocationPref in NamazTimings before any read, so they
        // have no effect.
        this.juristic = 1
        this.method = 1
        this.adjustment = 1
    }

    fun NamazTimings(cal: Calendar?, latitude: Double, longitude: Double, isAutoLocation: Boolean): ArrayList<String> {


        if (isAutoLocation) {
            val tz = TimeZone.getDefault()
            val offsetInMillis = tz.getOffset(cal!!.timeInMillis)
            val offsetInMinutes = offsetInMillis / 1000 / 60
            // Uses the device offset on the date in cal. For example, -18000000 ms gives -300
            // minutes, which gives -5.0 hours.
            timezone = offsetInMinutes / 60.0
        } else {
            val savedTimeZone = locPref.timeZone
            if (savedTimeZone!! != "")
                timezone = savedTimeZone.toDouble()
            else {

                val tz = TimeZone.getDefault()
                val offsetInMillis = tz.getOffset(cal!!.timeInMillis)
                val offsetInMinutes = offsetInMillis / 1000 / 60
                timezone = offsetInMinutes / 60.0

            }

        }
        juristic = locPref.juristicNo
        method = locPref.calcMethod
        adjustment = locPref.adjustment

        this.prayers.setTimeFormat(this.prayers.time12)

        if (juristic == 0) {
            this.prayers.setAsrJuristic(this.prayers.shafii)
        } else if (juristic == 1) {
            this.prayers.setAsrJuristic(this.prayers.hanafi)
        }

        // Codes 0 to 7 each select a method, with 0 and 7 both giving jafari. Any other code
        // leaves PrayTime's method as it was set before, since the same instance serves every
        // call.
        when (method) {
            0 -> this.prayers.setCalcMethod(this.prayers.jafari)
            1 -> this.prayers.setCalcMethod(this.prayers.karachi)
            2 -> this.prayers.setCalcMethod(this.prayers.ISNA)
            3 -> this.prayers.setCalcMethod(this.prayers.MWL)
            4 -> this.prayers.setCalcMethod(this.prayers.makkah)
            5 -> this.prayers.setCalcMethod(this.prayers.egypt)
            6 -> this.prayers.setCalcMethod(this.prayers.tehran)
            7 -> this.prayers.setCalcMethod(this.prayers.jafari)
        }

        if (adjustment == 0) {
            this.prayers.setAdjustHighLats(this.prayers.none)
        } else if (adjustment == 1) {
            this.prayers.setAdjustHighLats(this.prayers.midNight)
        } else if (adjustment == 2) {
            this.prayers.setAdjustHighLats(this.prayers.oneSeventh)
        } else if (adjustment == 3) {
            this.prayers.setAdjustHighLats(this.prayers.angleBased)
        }
        // These are logged after the mapping, so they show what PrayTime holds for this
        // calculation.
        Log.e("Juristic", this.prayers.getAsrJuristic().toString())
        Log.e("CALCULATION_METHOD", this.prayers.getCalcMethod().toString())
        Log.e("LATITUDE_ADJUSTMENT", this.prayers.getAdjustHighLats().toString())

        if(locPref.dayLightSaving) {
            val offsets = intArrayOf(60, 60, 60, 60, 60, 60, 60)
            this.prayers.tune(offsets)
        } else{
            val offsets = intArrayOf(0, 0, 0, 0, 0, 0, 0)
            this.prayers.tune(offsets)
        }

        // cal must be non-null here. The returned list is altered in place by inserting "1" ahead
        // of the times.
        val prayerTimes = this.prayers.getPrayerTimes(cal!!, latitude, longitude, timezone)
        prayerTimes.add(0, "1")

        return prayerTimes
    }
}
