package com.example.compassapplication.helper

import java.util.Calendar
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer times from the sun's position (low-precision solar coordinates, good to about a minute).
 * Times are hours of the local day; the list order is Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib,
 * Isha.
 */
class PrayTime {

    // Calculation methods
    val jafari = 0
    val karachi = 1
    val ISNA = 2
    val MWL = 3
    val makkah = 4
    val egypt = 5
    val tehran = 7

    // Asr juristic methods: shadow factor 1 (Shafii) or 2 (Hanafi)
    val shafii = 0
    val hanafi = 1

    // Adjustments for higher latitudes
    val none = 0
    val midNight = 1
    val oneSeventh = 2
    val angleBased = 3

    // Time format: 12-hour with "am"/"pm"; any other value gives 24-hour "HH:mm"
    val time12 = 1

    /**
     * Per method: Fajr angle, whether Maghrib is minutes after sunset (else an angle), the Maghrib
     * value, whether Isha is minutes after Maghrib (else an angle), the Isha value.
     */
    private class Method(val fajr: Double, val maghribIsMinutes: Boolean, val maghrib: Double,
                         val ishaIsMinutes: Boolean, val isha: Double)

    private val methods = mapOf(
        jafari to Method(16.0, false, 4.0, false, 14.0),
        karachi to Method(18.0, true, 0.0, false, 18.0),
        ISNA to Method(15.0, true, 0.0, false, 15.0),
        MWL to Method(18.0, true, 0.0, false, 17.0),
        makkah to Method(18.5, true, 0.0, true, 90.0),
        egypt to Method(19.5, true, 0.0, false, 17.5),
        tehran to Method(17.7, false, 4.5, false, 14.0)
    )

    private var calcMethod = jafari
    private var asrJuristic = shafii
    private var adjustHighLats = midNight
    private var timeFormat = 0
    private var offsets = IntArray(7)

    private var lat = 0.0
    private var jDate = 0.0

    fun setCalcMethod(method: Int) {
        calcMethod = method
    }

    fun getCalcMethod(): Int = calcMethod

    fun setAsrJuristic(juristic: Int) {
        asrJuristic = juristic
    }

    fun getAsrJuristic(): Int = asrJuristic

    fun setAdjustHighLats(adjust: Int) {
        adjustHighLats = adjust
    }

    fun getAdjustHighLats(): Int = adjustHighLats

    fun setTimeFormat(format: Int) {
        timeFormat = format
    }

    /** Minutes added to each of the seven times, in list order. */
    fun tune(offsetMinutes: IntArray) {
        offsets = offsetMinutes.copyOf(7)
    }

    fun getPrayerTimes(date: Calendar, latitude: Double, longitude: Double, timeZone: Double): ArrayList<String> {
        lat = latitude
        jDate = julianDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
            date.get(Calendar.DAY_OF_MONTH)) - longitude / (15.0 * 24.0)

        val method = methods[calcMethod] ?: methods.getValue(jafari)
        // First estimates in hours; one pass refines them with the sun's position at each time.
        val times = computeTimes(method, doubleArrayOf(5.0, 6.0, 12.0, 13.0, 18.0, 18.0, 18.0))

        for (i in times.indices) times[i] += timeZone - longitude / 15.0
        if (method.maghribIsMinutes) times[5] = times[4] + method.maghrib / 60.0
        if (method.ishaIsMinutes) times[6] = times[5] + method.isha / 60.0
        if (adjustHighLats != none) adjustForHighLatitudes(times, method)
        for (i in times.indices) times[i] += offsets[i] / 60.0

        return times.mapTo(ArrayList()) { format(it) }
    }

    private fun computeTimes(method: Method, estimates: DoubleArray): DoubleArray {
        val t = DoubleArray(7) { estimates[it] / 24.0 }
        val asrFactor = if (asrJuristic == hanafi) 2.0 else 1.0
        return doubleArrayOf(
            sunAngleTime(method.fajr, t[0], true),
            sunAngleTime(0.833, t[1], true),
            midDay(t[2]),
            asrTime(asrFactor, t[3]),
            sunAngleTime(0.833, t[4], false),
            sunAngleTime(method.maghrib, t[5], false),
            sunAngleTime(method.isha, t[6], false)
        )
    }

    /** Declination (degrees) and equation of time (hours) at Julian day jd. */
    private fun sunPosition(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fixAngle(357.529 + 0.98560028 * d)
        val q = fixAngle(280.459 + 0.98564736 * d)
        val l = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g))
        val e = 23.439 - 0.00000036 * d
        val ra = fixHour(datan2(dcos(e) * dsin(l), dcos(l)) / 15.0)
        val declination = dasin(dsin(e) * dsin(l))
        return Pair(declination, q / 15.0 - ra)
    }

    /** Solar noon, in hours, for the day fraction t. */
    private fun midDay(t: Double): Double = fixHour(12.0 - sunPosition(jDate + t).second)

    /** Time at which the sun is the given angle below the horizon, before or after noon. */
    private fun sunAngleTime(angle: Double, t: Double, beforeNoon: Boolean): Double {
        val decl = sunPosition(jDate + t).first
        val noon = midDay(t)
        val v = dacos((-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat))) / 15.0
        return if (beforeNoon) noon - v else noon + v
    }

    /** Asr: an object's shadow is factor times its length plus its shadow at noon. */
    private fun asrTime(factor: Double, t: Double): Double {
        val decl = sunPosition(jDate + t).first
        val altitude = darccot(factor + dtan(abs(lat - decl)))
        return sunAngleTime(-altitude, t, false)
    }

    /** Bounds Fajr, Isha and Maghrib by a portion of the night where twilight never ends. */
    private fun adjustForHighLatitudes(times: DoubleArray, method: Method) {
        val night = fixHour(times[1] - times[4])

        val fajrDiff = nightPortion(method.fajr) * night
        if (times[0].isNaN() || fixHour(times[1] - times[0]) > fajrDiff) times[0] = times[1] - fajrDiff

        val ishaDiff = nightPortion(if (method.ishaIsMinutes) 18.0 else method.isha) * night
        if (times[6].isNaN() || fixHour(times[6] - times[4]) > ishaDiff) times[6] = times[4] + ishaDiff

        val maghribDiff = nightPortion(if (method.maghribIsMinutes) 4.0 else method.maghrib) * night
        if (times[5].isNaN() || fixHour(times[5] - times[4]) > maghribDiff) times[5] = times[4] + maghribDiff
    }

    private fun nightPortion(angle: Double): Double = when (adjustHighLats) {
        angleBased -> angle / 60.0
        oneSeventh -> 1.0 / 7.0
        else -> 0.5
    }

    private fun format(time: Double): String {
        if (time.isNaN()) return "-----"
        val rounded = fixHour(time + 0.5 / 60.0) // round to the nearest minute
        val hours = floor(rounded).toInt()
        val minutes = floor((rounded - hours) * 60.0).toInt()
        val mm = if (minutes < 10) "0$minutes" else "$minutes"
        if (timeFormat != time12) return (if (hours < 10) "0$hours" else "$hours") + ":" + mm
        val suffix = if (hours >= 12) "pm" else "am"
        return "${(hours + 11) % 12 + 1}:$mm $suffix"
    }

    private fun julianDate(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) {
            y -= 1
            m += 12
        }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    // Trigonometry in degrees and range helpers
    private fun dsin(d: Double) = sin(Math.toRadians(d))
    private fun dcos(d: Double) = cos(Math.toRadians(d))
    private fun dtan(d: Double) = tan(Math.toRadians(d))
    private fun dasin(x: Double) = Math.toDegrees(asin(x))
    private fun dacos(x: Double) = Math.toDegrees(acos(x))
    private fun datan2(y: Double, x: Double) = Math.toDegrees(atan2(y, x))
    private fun darccot(x: Double) = Math.toDegrees(atan(1.0 / x))
    private fun fixAngle(a: Double) = a - 360.0 * floor(a / 360.0)
    private fun fixHour(h: Double) = h - 24.0 * floor(h / 24.0)
}
