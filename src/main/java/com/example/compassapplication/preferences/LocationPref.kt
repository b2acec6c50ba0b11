package com.example.compassapplication.preferences

import android.content.Context
import android.content.SharedPreferences
import java.util.HashMap

/**
 * Class to store location data in shared preferences
 */

class LocationPref
/**
 * Constructor
 *
 * @param _context Context of Application
 */
(_context: Context) {

    // Mode used to open the preferences file
    private var PRIVATE_MODE = Context.MODE_PRIVATE

    // Shared Preferences
    private var pref: SharedPreferences? = null

    // Editor for Shared preferences
    private var editor: SharedPreferences.Editor? = null

    /**
     * @return the chkSilent
     */
    /**
     * @param silentMode
     * Silent Mode
     */
    var silentMode: Boolean
        get() = pref!!.getBoolean(CHK_SILENT, false)
        set(chk) {
            // The single editor from init is reused, and commit() writes synchronously on the
            // calling thread.
            editor!!.putBoolean(CHK_SILENT, chk)
            editor!!.commit()
        }

    /**
     * @return the chkTone
     */
    /**
     * @param tone the chkTone to set
     * Alarm
     */
    var tone: Int
        get() = pref!!.getInt(CHK_TONE, 1)
        set(tone) {
            editor!!.putInt(CHK_TONE, tone)
            editor!!.commit()
        }

    // Constructor
    init {
        // One editor is created here and shared by every setter; each write commits it at once.
        this.pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        this.editor = pref!!.edit()
    }

    /**
     * Saves the Values to the Shared Preferences
     *
     * @param varChk  Will take the data for  variableChk
     * @param chk     Will take the data for  checkBox
     * @param varTime Will take the data for variableTime
     * @param time    Will take the time data in String
     */
    fun saveAlarm(varChk: String?, chk: Boolean, varTime: String?, time: String?) {
        // Both keys are chosen by the caller. Using a CHK_* key makes the flag show up in
        // namazAlarms.
        editor!!.putBoolean(varChk, chk) // Storing checkBox value
        editor!!.putString(varTime, time)// Storing variableTime
        editor!!.commit() // commit changes
    }

    /**
     * get set manual location
     */
    var manualLocation: Boolean
        get() = pref!!.getBoolean("IsValueSet", false)
        set(loc) {
            // This key is a literal rather than a companion constant, so any other reader must
            // spell it the same way.
            editor!!.putBoolean("IsValueSet", loc)
            editor!!.commit()
        }

    /**
     * @param defSet **** For Default Settings ******
     */
    fun setDefSet(defSet: Boolean) {
        editor!!.putBoolean(LocationPref.DEF_SET, defSet)
        editor!!.commit()
    }

    /**
     * get default settings
     */
    val defSet: Boolean
        get() = pref!!.getBoolean(LocationPref.DEF_SET, false)

    /**
     * @return
     * get LocationName
     */
    val location: HashMap<String, String?>
        get() {
            // Missing keys become "" rather than null, so the map always holds these five entries.
            // Latitude and longitude come back as strings.
            val location = HashMap<String, String?>()
            location[LocationPref.CITY_NAME] = pref!!.getString(LocationPref.CITY_NAME, "")
            location[LocationPref.COUNTRY_NAME] = pref!!.getString(LocationPref.COUNTRY_NAME, "")
            location[LocationPref.LATITUDE] = pref!!.getString(LocationPref.LATITUDE, "")
            location[LocationPref.LONGITUDE] = pref!!.getString(LocationPref.LONGITUDE, "")
            location[LocationPref.TIMEZONE] = pref!!.getString(LocationPref.TIMEZONE, "")
            return location
        }

    /**
     * @return
     * get Namaz Alarms
     */
    val namazAlarms: HashMap<String, Boolean>
        get() {
            // Always six entries, and any alarm never saved reads as false.
            val alarm = HashMap<String, Boolean>()
            alarm[LocationPref.CHK_FAJAR] = pref!!.getBoolean(LocationPref.CHK_FAJAR, false)
            alarm[LocationPref.CHK_SUNRISE] = pref!!.getBoolean(LocationPref.CHK_SUNRISE, false)
            alarm[LocationPref.CHK_ZUHUR] = pref!!.getBoolean(LocationPref.CHK_ZUHUR, false)
            alarm[LocationPref.CHK_ASR] = pref!!.getBoolean(LocationPref.CHK_ASR, false)
            alarm[LocationPref.CHK_MAGHRIB] = pref!!.getBoolean(LocationPref.CHK_MAGHRIB, false)
            alarm[LocationPref.CHK_ISHA] = pref!!.getBoolean(LocationPref.CHK_ISHA, false)
            return alarm
        }

    /**
     * @return
     * gets timeZone
     */
    val timeZone: String?
        get() {
            // Returns "" when no time zone has been saved.
            return pref!!.getString(LocationPref.TIMEZONE, "")
        }

    // ****** For JuristicNo ********
    var juristicNo: Int
        get() = pref!!.getInt(LocationPref.JURISTIC_NO, 0)
        set(no) {
            editor!!.putInt(LocationPref.JURISTIC_NO, no)
            editor!!.commit()
        }

    //******For DayLight Savings Time******
    var dayLightSaving: Boolean
        get() = pref!!.getBoolean(LocationPref.DAYLIGHT, false)
        set(daylight) {
            editor!!.putBoolean(LocationPref.DAYLIGHT, daylight)
            editor!!.commit()
        }

    // ***** For Calculation Method *********
    val calcMethod: Int
        get() = pref!!.getInt(LocationPref.CALC_METH_NO, 2)

    /**
     * @param no Calculation method no
     * set calculation method no
     */
    fun setCalcMethNo(no: Int) {
        editor!!.putInt(CALC_METH_NO, no)
        editor!!.commit()
    }

    // ****** For AdjustMent ********
    val adjustment: Int
        get() = pref!!.getInt(LocationPref.ADJUSTMENT, 0)

    // Stored without a range check; the getter returns 0 when nothing was saved.
    fun setAdjustment(adj: Int) {
        editor!!.putInt(ADJUSTMENT, adj)
        editor!!.commit()
    }

    companion object {

        // Sharedpref file name
        private const val PREF_NAME = "LocationPref"
        /**
         * These strings are the stored keys. Changing one orphans values already saved under the
         * old string.
         */
        const val TIMEZONE = "TimeZoneValue"
        const val JURISTIC_NO = "juristic_no"
        const val DAYLIGHT = "day_light_saving"
        // ***** For Calculation Method *********
        const val CALC_METH_NO = "calc_meth"
        const val ADJUSTMENT = "adjustment"

        // Key for chkSilent
        const val CHK_SILENT = "chkSilent"
        const val CHK_TONE = "chkTone"
        const val CHK_FAJAR = "chk_fajar"
        const val CHK_SUNRISE = "chk_sunrise"
        const val CHK_ZUHUR = "chk_zuhur"
        const val CHK_ASR = "chk_asr"
        const val CHK_MAGHRIB = "chk_maghrib"
        const val CHK_ISHA = "chk_isha"
        const val DEF_SET = "default_settings"

        const val CITY_NAME = "CityName"
        const val COUNTRY_NAME = "Country_Name"
        const val LATITUDE = "Latitude"
        const val LONGITUDE = "Longitude"
        const val TIME_FAJAR = "timeFajar"
        const val TIME_SUNRISE = "timeSunrise"
        const val TIME_ZUHAR = "timeZuhar"
        const val TIME_ASAR = "timeAsar"
        const val TIME_MAGHRIB = "timeMaghrib"
        const val TIME_ISHA = "timeIsha"
    }
}
