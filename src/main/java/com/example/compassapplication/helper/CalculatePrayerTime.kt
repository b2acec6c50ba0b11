/*
 * Builds a list of prayer times for one date and place by configuring a reused PrayTime instance
 * from LocationPref and then asking it for the times. NamazTimings first picks a time zone in
 * hours, either the device offset on the given date or a saved value. It then reads the juristic,
 * calculation-method and high-latitude numbers and maps each onto a PrayTime setting. Finally it
 * applies tuning and returns PrayTime's list with "1" inserted at its front.
 */
package com.example.compassapplication.helper

import android.content.Context
import com.example.compassapplication.preferences.LocationPref
import java.util.Calendar
import java.util.TimeZone

class CalculatePrayerTime (context: Context) {

    private val prayers: PrayTime
    private var adjustment: Int = 0
    private var juristic: Int = 0
    private var method: Int = 0
    private var timezone: Double = 0.0
    private val locPref : LocationPref = LocationPref(context)

    init {
        this.prayers = PrayTime()
        // These starting values are never read, because NamazTimings replaces all three from
        // LocationPref before using them.
        this.juristic = 1
        this.method = 1
        this.adjustment = 1
    }

    fun NamazTimings(cal: Calendar?, latitude: Double, longitude: Double, isAutoLocation: Boolean): ArrayList<String> {

        if (isAutoLocation) {
            val tz = TimeZone.getDefault()
            val offsetInMillis = tz.getOffset(cal!!.timeInMillis)
            // Offset on the date in cal, so a date across a daylight-saving change gets its own.
            // For example, 19800000 ms gives 330 minutes, which gives 5.5 hours.
            val offsetInMinutes = offsetInMillis / 1000 / 60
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

        // A number outside the mapped cases calls no setter, so the shared PrayTime keeps the
        // setting left by an earlier call or its own default. The same holds for method and
        // adjustment below.
        if (juristic == 0) {
            this.prayers.setAsrJuristic(this.prayers.shafii)
        } else if (juristic == 1) {
            this.prayers.setAsrJuristic(this.prayers.hanafi)
        }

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

        // Both branches pass tune seven values, either all 60 or all 0.
        if(locPref.dayLightSaving) {
            val offsets = intArrayOf(60, 60, 60, 60, 60, 60, 60)
            this.prayers.tune(offsets)
        } else{
            val offsets = intArrayOf(0, 0, 0, 0, 0, 0, 0)
            this.prayers.tune(offsets)
        }

        val prayerTimes = this.prayers.getPrayerTimes(cal!!, latitude, longitude, timezone)
        prayerTimes.add(0, "1")

        return prayerTimes
    }
}
