package com.example.compassapplication.helper

import android.content.Context
import android.content.SharedPreferences
import android.hardware.GeomagneticField
import android.location.Location
import java.io.Serializable

/**
 * This is a global class which is used to store values which are needed in more than 1 activity/fragment.
 * Some of the values are stored as static variables, the others in the SharedPreferences.
 *
 */

class SharedValues(context: Context) : Serializable {

    /**
     * SharedPreferences. This is used to store persistent values.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Commits the elements which are saved in the SharedPreferences.
     *
     * @return Returns true if the write was successful, otherwise false
     */
    fun savePersistently(): Boolean {
        // Each setter already applies its own editor, so this commits a new editor of its own.
        // commit() blocks until it finishes and returns the result, unlike the setters' apply().
        return sharedPreferences.edit().commit()
    }

    /**
     * Returns the chosen compass type.
     *
     * @return Chosen compass type.
     */
    val compassMethod: Int
        get() = sharedPreferences.getInt(COMPASS_METHOD, 0)

    /**
     * Returns the saved last known latitude position value.
     *
     * @return Last known latitude position value
     */
    val lastLatitude: Double
        get() = java.lang.Double.longBitsToDouble(sharedPreferences.getLong(LAST_LATITUDE, 0.toDouble().toBits()))

    /**
     * Saves the last known latitude position value in a field.
     *
     * @param lastLatitude Last known latitude position value
     * @return Last known latitude position value
     */
    fun setLastLatitude(lastLatitude: Double): Double {
        // Preferences have no double type, so the exact 64 bits go in as a long; a float would
        // drop precision. apply() updates the in-memory map at once, so lastLatitude reads the new
        // value straight away while the disk write finishes later.
        sharedPreferences.edit().putLong(LAST_LATITUDE, lastLatitude.toRawBits()).apply()
        // Returns the argument so a caller can store and assign in one expression; the other
        // setters follow the same pattern.
        return lastLatitude
    }

    /**
     * Returns the saved last known longitude position value.
     *
     * @return Last known longitude position value
     */
    val lastLongitude: Double
        get() = java.lang.Double.longBitsToDouble(sharedPreferences.getLong(LAST_LONGITUDE, 0.toDouble().toBits()))

    /**
     * Saves the last known longitude position value in a field.
     *
     * @param lastLongitude Last known longitude position value
     * @return Last known longitude position value
     */
    fun setLastLongitude(lastLongitude: Double): Double {
        // Same raw-bits storage as the latitude; the getter's default is the bit pattern of 0.0,
        // so a missing key reads back as 0.0.
        sharedPreferences.edit().putLong(LAST_LONGITUDE, lastLongitude.toRawBits()).apply()
        return lastLongitude
    }

    /**
     * Saves the last known area position value in a field.
     *
     * @param lastLocality Last known area position value
     * @return Last known area position value
     */
    fun setLastLocality(lastLocality: String?): String? {
        // Passing null removes the key instead of storing null.
        sharedPreferences.edit().putString(LAST_LOCALITY, lastLocality).apply()
        return lastLocality
    }

    /**
     * Returns the saved last known sub admin area position value.
     *
     * @return Last known sub admin area position value
     */
    val lastSubAdminArea: String?
        get() = sharedPreferences.getString(LAST_SUB_ADMIN_AREA, "Unknown")

    /**
     * Saves the last known sub admin area position value in a field.
     *
     * @param lastSubAdminArea Last known sub admin area position value
     * @return Last known sub admin area position value
     */
    fun setLastSubAdminArea(lastSubAdminArea: String?): String? {
        // A null value removes the key, so lastSubAdminArea then falls back to "Unknown".
        sharedPreferences.edit().putString(LAST_SUB_ADMIN_AREA, lastSubAdminArea).apply()
        return lastSubAdminArea
    }

    /**
     * Returns the saved last bearing value.
     *
     * @return The saved last bearing value
     */
    val lastBearing: Float
        get() = sharedPreferences.getFloat(LAST_BEARING, 0f)

    /**
     * Saves the last bearing value in a field.
     *
     * @param lastBearing Value of the last bearing
     * @return Value of the last bearing
     */
    fun setLastBearing(lastBearing: Float): Float {
        // Stored as given; there is no check that the value is within 0 to 360 degrees.
        sharedPreferences.edit().putFloat(LAST_BEARING, lastBearing).apply()
        return lastBearing
    }

    /**
     * Returns the saved last distance value.
     *
     * @return The saved last distance value
     */
    val lastDistance: Float
        get() = sharedPreferences.getFloat(LAST_DISTANCE, 0f)

    /**
     * Saves the last distance to Kaaba value in a field.
     *
     * @param lastDistance Value of the last calculated distance to Kaaba
     * @return Value of the last calculated distance to Kaaba
     */
    fun setLastDistance(lastDistance: Float): Float {
        sharedPreferences.edit().putFloat(LAST_DISTANCE, lastDistance).apply()
        return lastDistance
    }

    /**
     * Returns the saved geomagnetic field object.
     *
     * @return Geomagnetic field object
     */
    val geomagneticField: GeomagneticField?
        get() = Companion.geomagneticField

    /**
     * Saves the geomagnetic field object in a field.
     *
     * @see .getGeomagneticField
     */
    fun setGeomagneticField(geomagneticField: GeomagneticField?): GeomagneticField? {
        // Kept only in the companion, not in the preferences, so every instance shares it and it
        // is lost when the process ends.
        Companion.geomagneticField = geomagneticField
        return geomagneticField
    }

    /**
     * Returns a boolean which indicates if the AR mode is currently active or not.
     *
     * @return true if AR mode is active, otherwise false
     */
    val isAROn: Boolean
        get() = sharedPreferences.getBoolean(IS_AR_ON, false)

    /**
     * Indicates if the AR mode is currently active.
     *
     * @param isAROn true if AR mode is active, otherwise false
     * @return true if AR mode is active, otherwise false
     */
    fun setAROn(isAROn: Boolean): Boolean {
        sharedPreferences.edit().putBoolean(IS_AR_ON, isAROn).apply()
        return isAROn
    }

    /**
     * Returns the saved fragment counter.
     *
     * @return Counter
     */
    val fragmentCounter: Int
        get() = sharedPreferences.getInt(FRAGMENT_COUNTER, 0)

    /**
     * Saves a counter value in a given value.
     *
     * @param fragmentCounter Saves a counter value in a given value
     * @return The saved counter value
     */
    fun setFragmentCounter(fragmentCounter: Int): Int {
        // Stores the value as passed; counting is the caller's job, e.g. read fragmentCounter, add
        // 1, then pass the result here.
        sharedPreferences.edit().putInt(FRAGMENT_COUNTER, fragmentCounter).apply()
        return fragmentCounter
    }

    /**
     * Returns the saved counter of app openings.
     *
     * @return Counter
     */
    val openAppCounter: Int
        get() = sharedPreferences.getInt(OPEN_APP_COUNTER, 0)

    /**
     * Saves the counter value in a given value.
     *
     * @param openAppCounter Saves a counter value in a given value
     * @return a counter value
     */
    fun setOpenAppCounter(openAppCounter: Int): Int {
        // Same as the fragment counter: the caller reads openAppCounter, adds 1 and stores it.
        sharedPreferences.edit().putInt(OPEN_APP_COUNTER, openAppCounter).apply()
        return openAppCounter
    }

    /**
     * Returns the chosen map selection.
     *
     * @return ID of the chosen map selection
     */
    val lastMapSelection: Int
        get() = sharedPreferences.getInt(LAST_MAP_SELECTION, 3)

    /**
     * Saves the last chosen map selection in a field.
     *
     * @param lastMapSelection ID of the last chosen map selection
     * @return ID of the last chosen map selection
     */
    fun setLastMapSelection(lastMapSelection: Int): Int {
        // No range check here; a key that was never saved reads back as 3.
        sharedPreferences.edit().putInt(LAST_MAP_SELECTION, lastMapSelection).apply()
        return lastMapSelection
    }

    /**
     * Saves the last known location accuracy.
     *
     * @param lastAccuracy Last known loction accuracy
     * @return Last known location accuracy
     */
    fun setLastAccuracy(lastAccuracy: Int): Int {
        sharedPreferences.edit().putInt(LAST_ACCURACY, lastAccuracy).apply()
        return lastAccuracy
    }

    /**
     * Returns the matrix which is used for the calculation of a pitch, roll and azimuth value.
     *
     * @return Matrix which is needed for the calculation of a pitch, roll and azimuth.
     */
    val rotationMatrix: FloatArray
        get() = mRotationMatrix

    /**
     * Saves the matrix for the calculation of pitch, roll and azimuth.
     *
     * @param rotationMatrix Matrix which is needed for the calculation of a pitch, roll and azimuth.
     * @return Matrix which is needed for the calculation of pitch, roll and azimuth.
     */
    fun setRotationMatrix(rotationMatrix: FloatArray): FloatArray {
        // Keeps the caller's array reference, so later changes to that array show through
        // rotationMatrix. Reading before the first call throws
        // UninitializedPropertyAccessException.
        mRotationMatrix = rotationMatrix
        return rotationMatrix
    }

    /**
     * Returns the orientation value which is used for the calculation of pitch and roll.
     *
     * @return Orientation value which is needed for the calculation of pitch and roll.
     */
    val orientation: FloatArray
        get() = mOrientation

    /**
     * Saves the orientation values which are needed for the calculation of pitch and roll values.
     *
     * @param orientation Orientation value which is needed for the calculation of pitch and roll.
     * @return Orientation value which is needed for the calculation of pitch and roll.
     */
    fun setOrientation(orientation: FloatArray): FloatArray {
        // Keeps the reference without copying it, and throws on reading before the first set, like
        // the rotation matrix.
        mOrientation = orientation
        return orientation
    }

    /**
     * State here is static, so all instances share it. Only the key names tie it to the
     * preferences file; the matrices and the field are held in memory only.
     */
    companion object {

        /**
         * Key of the chosen compass type.
         */
        private val COMPASS_METHOD = "COMPASS_METHOD"

        /**
         * Name of the preferences file.
         */
        private val PREFERENCES_NAME = "QiblaDirectionPreferences"

        /**
         * Key of the fragment counter.
         */
        private val FRAGMENT_COUNTER = "FRAGMENT_COUNTER"

        /**
         * Key for saving the information if the AR is active.
         */
        private val IS_AR_ON = "AR_IS_ON"

        /**
         * Key of the open app counter.
         */
        private val OPEN_APP_COUNTER = "OPEN_APP_COUNTER"

        /**
         * Key under which the last known latitude status value is stored.
         */
        private val LAST_LATITUDE = "LAST_LATITUDE"

        /**
         * Key under which the last known longitude status value is stored.
         */
        private val LAST_LONGITUDE = "LAST_LONGITUDE"

        /**
         * Key under which the last known locality position value is stored.
         */
        private val LAST_LOCALITY = "LAST_LOCALITY"

        /**
         * Key under which the last known sub admin area value is stored.
         */
        private val LAST_SUB_ADMIN_AREA = "LAST_SUB_ADMIN_AREA"

        /**
         * Key under which the last known bearing status value is stored.
         */
        private val LAST_BEARING = "LAST_BEARING"

        /**
         * Key under which the last known distance status value is stored.
         */
        private val LAST_DISTANCE = "LAST_DISTANCE"

        /**
         * Key under which the last chosen map selection status value is stored.
         */
        private val LAST_MAP_SELECTION = "LAST_MAP_SELECTION"

        /**
         * Key under which the accuracy of the last known location status value is stored.
         */
        private val LAST_ACCURACY = "LAST_ACCURACY"

        /**
         * Matrix which is needed for the calculation of a pitch, roll and azimuth.
         */
        private lateinit var mRotationMatrix: FloatArray

        /**
         * Orientation values which are used to calculate the pitch and roll.
         */
        private lateinit var mOrientation: FloatArray

        /**
         * Location object of the Kaaba (latitude: 21.422487  longitude: 39.826206).
         */
        val KAABA_LOCATION = Location("")

        /**
         * Geomagnetic field object shared between all instances.
         */
        private var geomagneticField: GeomagneticField? = null


    }

    /**
     * Runs on every construction and rewrites the shared KAABA_LOCATION. Until the first instance
     * exists, that object carries none of these coordinates.
     */
    init {
        KAABA_LOCATION.latitude = 21.422487
        KAABA_LOCATION.longitude = 39.826206
    }
}
