/*
 * Shows a compass dial with a pointer toward a fixed destination, plus the bearing in degrees and
 * the distance in kilometres from the device's location. The location comes from saved manual
 * preferences, from GPSTracker on a background AsyncTask, from an activity result or from a
 * broadcast. Each of these paths stores latitude, longitude and city, may set locChk, and then
 * reads the bearing getter, which computes qiblaDegree and also writes the degree and distance
 * texts. Sensor data reaches onRotationUpdate through MagAccelListener, which is registered in
 * onResume and unregistered in onPause, and each update rotates the views starting from their
 * stored last angles. The chosen dial style is kept in DialPref and decides the dial, pin and
 * frame indicator images; init must run after inflation and before anything touches the views.
 */
package com.example.compassapplication.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.example.compassapplication.R
import com.example.compassapplication.activities.AppController
import com.example.compassapplication.helper.GPSTracker
import com.example.compassapplication.listeners.MagAccelListener
import com.example.compassapplication.listeners.RotationUpdateDelegate
import com.example.compassapplication.preferences.DialPref
import com.example.compassapplication.preferences.LocationPref

import java.io.IOException
import java.util.HashMap
import java.util.Locale

import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Implements RotationUpdateDelegate so it can be passed to MagAccelListener as its delegate, and
 * OnClickListener for the four frame layouts.
 */
class FragmentQibla : Fragment(),
    RotationUpdateDelegate,
    View.OnClickListener {
    private var mSensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    private var mMagAccel: MagAccelListener? = null
    private var layoutCompass: RelativeLayout? = null
    private var imageCompass: ImageView? = null
    private var imagePointer: ImageView? = null
    /**
     * currentDegree, currentPointerDegree and currentLayoutDegree hold the end angle of the last
     * animation on each view, so the next RotateAnimation starts from that angle.
     */
    private var currentDegree = 0f
    private var currentPointerDegree = 0f
    private var currentLayoutDegree = 0f
    var qiblaDegree = 0f
    /**
     * Set whenever the blank pin is shown; setCompassWithLocation then swaps the real pin back in
     * on its first call.
     */
    private var chkBlankPin = false
    private var tvDegree: TextView? = null
    private var tvDistance: TextView? = null
    private var tv_frame1: ImageView? = null
    private var tv_frame2: ImageView? = null
    private var tv_frame3: ImageView? = null
    private var tv_frame4:ImageView? = null
    private var isActivityOpened = false
    private var dialValue = 0
    var city: String? = null
    private var dialPref: DialPref? = null
    private var frameLayout1: LinearLayout? = null
    private var frameLayout2: LinearLayout? = null
    private var frameLayout3: LinearLayout? = null
    private var frameLayout4: LinearLayout? = null

    private var mController: AppController? = null
    /**
     * False until the first onResume finishes, so that first resume does not repeat the location
     * loading that onCreateView already did.
     */
    private var onResume = false

    var gps:GPSTracker?=null
    var pbar:ProgressBar?=null
    private var prefs: LocationPref? = null
    var longitude:Double = 0.0
    var latitude:Double = 0.0
    /**
     * Chooses between the location-driven and north-only compass modes in onRotationUpdate; the
     * paths shown here only ever set it to true.
     */
    var locChk:Boolean = false
    var tvCity: TextView? = null
    /**
     * Written by currentLocation on the worker thread and read in onPostExecute to pick the result
     * or the settings alert.
     */
    var isGps:Boolean = false
    private var rootView:View? = null
    private var animation: Animation? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_qibla, container, false)

        // rootView must already be set because init looks up every view in it; init also creates
        // prefs and mController, which the rest of this method dereferences.
        init()

        dialPref = DialPref(requireActivity())
        mMagAccel = MagAccelListener(this)
        mSensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = mSensorManager!!.getDefaultSensor(
            Sensor.TYPE_ACCELEROMETER)
        magnetometer = mSensorManager!!.getDefaultSensor(
            Sensor.TYPE_MAGNETIC_FIELD)
        // Tapping the dial cycles the style and advances the adPos counter.
        imageCompass!!.setOnClickListener {
            onDialClick()

            //for ads ///////////////
            mController!!.adPos = mController!!.adPos + 1

            // adPos runs 0 → 1 → 2, and 2 is reset to 0, so it alternates between 0 and 1.
            if (mController!!.adPos >= 2) {
                mController!!.adPos = 0
            }
        }

    if (prefs!!.manualLocation) {
        val location: HashMap<String, String?> = prefs!!.location
        city = location["CityName"]
        latitude = location["Latitude"]!!.toDouble()
        longitude = location["Longitude"]!!.toDouble()
        // Coordinates of exactly 0.0 or -2.0 on either axis leave locChk unchanged.
        if (latitude !=0.0 && latitude !=-2.0 &&
            longitude !=0.0 && longitude !=-2.0)
        {
            locChk = true
        }
        // bearing is read even when locChk stays false, so the degree and distance texts are still
        // written for those coordinates.
        qiblaDegree = bearing
        tvCity!!.text = city
    } else {
        gps = GPSTracker(requireActivity())
        // The GPS lookup and geocoding run off the main thread; the results reach the views in
        // onPostExecute.
        AsyncTaskRunner().execute("")
    }
        return rootView
    }

    private fun init()
    {
        prefs = LocationPref(requireActivity())
        mController =AppController()
        pbar=rootView!!.findViewById(R.id.progressBar)

        frameLayout1=rootView!!.findViewById(R.id.frame_1_layout)
        frameLayout2=rootView!!.findViewById(R.id.frame_2_layout)
        frameLayout3=rootView!!.findViewById(R.id.frame_3_layout)
        frameLayout4=rootView!!.findViewById(R.id.frame_4_layout)

        tv_frame1=rootView!!.findViewById(R.id.tv_frame1)
        tv_frame2=rootView!!.findViewById(R.id.tv_frame2)
        tv_frame3=rootView!!.findViewById(R.id.tv_frame3)
        tv_frame4=rootView!!.findViewById(R.id.tv_frame4)

        animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)

        frameLayout1!!.setOnClickListener(this)
        frameLayout2!!.setOnClickListener(this)
        frameLayout3!!.setOnClickListener(this)
        frameLayout4!!.setOnClickListener(this)

        tvCity = rootView!!.findViewById(R.id.tv_city)
        tvDegree = rootView!!.findViewById(R.id.tv_Degree)
        tvDistance = rootView!!.findViewById(R.id.tv_Distance)
        tvCity!!.startAnimation(animation)
        tvDistance!!.startAnimation(animation)
        tvDegree!!.startAnimation(animation)
        tvDegree!!.visibility = View.VISIBLE
        tvDistance!!.visibility = View.VISIBLE
        tvCity!!.visibility = View.VISIBLE
        tvCity!!.typeface = mController!!.headingFont
        tvDegree!!.typeface = mController!!.headingFont
        tvDistance!!.typeface = mController!!.headingFont
        imageCompass = rootView!!.findViewById(R.id.imageViewCompass)
        imagePointer = rootView!!.findViewById(R.id.imageViewPointer)
        layoutCompass = rootView!!.findViewById(R.id.image_layout)
        imageCompass!!.isDrawingCacheEnabled = true
        imagePointer!!.isDrawingCacheEnabled = true
        layoutCompass!!.isDrawingCacheEnabled = true
    }

    override fun onResume() {
        super.onResume()
        Log.e("onResume", "CompassFragment")

        tvCity!!.startAnimation(animation)
        tvDistance!!.startAnimation(animation)
        tvDegree!!.startAnimation(animation)

        isActivityOpened = false

        // refresh dial if always selected
        dialValue = dialPref!!.dialValue
        // Reapplying the saved dial on each resume also restores the blank pin when there is no
        // location or a sensor is missing.
        setDial(dialValue)

        //Check if there is a Accelerometer sensor in the phone
        if (accelerometer == null && magnetometer == null) {
            // A missing sensor gets a long toast and the blank pin instead of listener
            // registration.
            showToastSensor(requireActivity().resources.getString(R.string.toast_no_sensor))
            //set blank pin because there is no sensor
             chkBlankPin = true
            imagePointer!!.setImageResource(R.drawable.blank_pin)
        }
        else if (accelerometer == null) {
            showToastSensor(requireActivity().resources.getString(R.string.toast_no_accelerometer))
            //set blank pin because there is no sensor
            chkBlankPin = true
            imagePointer!!.setImageResource(R.drawable.blank_pin)
        }
        else if (magnetometer == null) {
            showToastSensor(requireActivity().resources.getString(R.string.toast_no_magnetometer))
            //set blank pin because there is no sensor
            chkBlankPin = true
            imagePointer!!.setImageResource(R.drawable.blank_pin)
        }
        else {

            //The sensors we need are in the phone, so let's register as listener to the sensor
            mSensorManager!!.unregisterListener(mMagAccel)
            // The unregister just before this keeps repeated resumes from registering the same
            // listener twice; both sensors feed the one mMagAccel at game rate.
            mSensorManager!!.registerListener(
                mMagAccel,
                accelerometer,
                SensorManager.SENSOR_DELAY_GAME
            )
            mSensorManager!!.registerListener(
                mMagAccel,
                magnetometer,
                SensorManager.SENSOR_DELAY_GAME
            )
        }
        // Later resumes re-create LocationPref and repeat the same manual-or-GPS branch as
        // onCreateView.
        if (onResume) {
            prefs = LocationPref(requireActivity())
            if (prefs!!.manualLocation) {
                val location: HashMap<String, String?> = prefs!!.location
                city = location["CityName"]
                latitude = location["Latitude"]!!.toDouble()
                longitude = location["Longitude"]!!.toDouble()
                if (latitude !=0.0 && latitude !=-2.0 &&
                    longitude !=0.0 && longitude !=-2.0)
                {
                    locChk = true
                }
                qiblaDegree = bearing
                tvCity!!.text = city
            } else {
                gps = GPSTracker(requireActivity())
                AsyncTaskRunner().execute("")
            }
        }
        onResume=true
    }

    /**
     * Unregisters the sensor listener while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        Log.e("onPause", "CompassFragment")
        mSensorManager!!.unregisterListener(mMagAccel)
    }



    // Qibla bearing and distance from the current location
    val bearing: Float
        get() {
        // Reading this getter has side effects on tvDistance and tvDegree, so init must already
        // have run; all angles are converted to radians first.
        val PI = 4.0 * atan2(1.0, 1.0)
        val radiansPerDegree = PI / 180
        val degreesPerRadian = 180 / PI
        val destinationLatitude = 21.42251
        val destinationLongitude = 39.82616
        val fromLat = latitude * radiansPerDegree
        val toLat = destinationLatitude * radiansPerDegree
        val fromLng = longitude * radiansPerDegree
        // The central angle comes from cos d = cos(Δlat) − (1 − cos Δlng)·cos lat1·cos lat2, which
        // expands to sin lat1·sin lat2 + cos lat1·cos lat2·cos Δlng.
        val latCos = cos(fromLat - toLat)
        val dx = fromLng - radiansPerDegree * destinationLongitude
        val distRad =
            acos(latCos - (1 - cos(dx)) * cos(fromLat) * cos(toLat))
        // The central angle is turned into degrees, then into arc minutes (×60), each counted as
        // 1.852 km; for example 0.5 rad → 28.6479° → 1718.87′ → about 3183.35 km.
        val distanceKM = 60 * distRad * 1.852 * degreesPerRadian
        // The value is truncated through its string form rather than rounded, so 3183.3547 becomes
        // "3183.35".
        val distances = distanceKM.toString().split(".")
        val distance = distances[0] + "." + distances[1].substring(0, 2)
        val distanceMeter = distanceKM * 1000
        // Below 1000 m the near_qibla text replaces the distance.
        if (distanceMeter < 1000) tvDistance!!.text = this.resources.getString(R.string.near_qibla) else tvDistance!!.text =
            (this.resources.getString(R.string.distance_from_qibla) + " " +
                    "$distance KM")
        // Since cos(d + lat1 − π/2) = sin(d + lat1), the argument simplifies to (sin lat2 − sin
        // lat1·cos d)/(cos lat1·sin d), which is the initial course from north in 0..π.
        val angle =
            acos((sin(toLat) - cos(distRad + fromLat - PI / 2)) / (cos(fromLat) * sin(distRad)) + 1)
        val qiblaCompass: Double
        // acos alone cannot tell east from west; for dx in (0, π) the course is mirrored, e.g.
        // angle 1.0 rad with dx 0.5 gives (2π − 1.0) rad ≈ 302.70°, and otherwise angle is used as
        // it is.
        qiblaCompass = if (dx >= PI || dx <= 0) {
            angle * degreesPerRadian
        } else {
            (PI * 2 - angle) * degreesPerRadian
        }
        // The same string truncation applies here: 302.7042 becomes "302.70", is shown with a
        // degree sign and returns 302.7f.
        val bearingParts = qiblaCompass.toString().split(".")
        val integerPart = bearingParts[0]
        val decimalPart = bearingParts[1].substring(0, 2)
        val bearingString = "$integerPart.$decimalPart"
        tvDegree!!.text = "$bearingString°"
        return bearingString.toFloat()
    }

    /**
     * It should be called when user updates the rotation of the device. Only used in
     * automatic sensor mode
     *
     * @param rotation the updated rotation matrix
     */
    override fun onRotationUpdate(rotation: FloatArray) {
        // getOrientation fills azimuth, pitch and roll in radians into this array; only the
        // azimuth is used.
        val orientation = FloatArray(3)

        //Get the the orientation of the phone
        SensorManager.getOrientation(rotation, orientation)

        //Get the azimuth value (orientation[0]) in degree
        val azimuthDegree = (orientation[0] * 360.0 / 6.28318f).roundToInt().toFloat()
        // The azimuth is turned into whole degrees through 360/6.28318 and rounding, e.g. −1.5708
        // rad → −90.
        if (locChk) setCompassWithLocation(azimuthDegree) else setCompassWithoutLocation(
            azimuthDegree
        )
    }

    /**
     * Rotates the dial, the pointer and the compass layout using the Qibla bearing
     * and the current azimuth.
     *
     * @param azimuthDegree New azimuth degree due to rotation
     */
    private fun setCompassWithLocation(azimuthDegree: Float) {
        // The real pin is restored only when setDial found a pin drawable, i.e. imgPointerResource
        // is nonzero.
        if (chkBlankPin) {
            if (imgPointerResource > 0) {
                chkBlankPin = false
                // replace black pin on sensor detect
                imagePointer!!.setImageResource(imgPointerResource)
            }
        }

        // rotate image Compass disk on location
        var ra = RotateAnimation(
            currentDegree, -qiblaDegree,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        ra.interpolator = LinearInterpolator()
        ra.duration = 1000
        ra.fillAfter = true
        // The dial turns to −qiblaDegree; once currentDegree already equals that, later calls
        // animate no rotation, and fillAfter keeps the end angle.
        imageCompass!!.startAnimation(ra)
        currentDegree = -qiblaDegree

        //rotate black pointer
        val shift = (currentDegree + qiblaDegree) * (3.14 / 180)
        val direction = -shift.toFloat()
        ra = RotateAnimation(
            currentPointerDegree, direction,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        ra.interpolator = LinearInterpolator()
        ra.duration = 1000
        ra.fillAfter = true
        imagePointer!!.startAnimation(ra)
        currentPointerDegree = direction
        // Example: azimuth 90 and qiblaDegree 292.5 give −(90 − 292.5) = 202.5; facing the
        // bearing, with azimuth 292.5, gives 0.
        val layoutDirection = -(azimuthDegree - qiblaDegree)
        ra = RotateAnimation(
            currentLayoutDegree, layoutDirection,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        ra.interpolator = LinearInterpolator()
        ra.duration = 1000
        ra.fillAfter = true
        layoutCompass!!.startAnimation(ra)
        // Stored so the next update animates on from here without jumping.
        currentLayoutDegree = layoutDirection
    }

    /**
     * Clears the location texts and rotates the dial against the azimuth, so that it
     * keeps pointing north when no location is known.
     *
     * @param azimuthDegree New azimuth degree due to rotation
     */
    fun setCompassWithoutLocation(azimuthDegree: Float) {
        // The placeholders overwrite the location texts on every update in this mode.
        tvCity!!.text = "--------"
        tvDegree!!.text = "--------"
        tvDistance!!.text = this.resources.getString(R.string.distance_from_qibla) + " ------ KM"
        val ra = RotateAnimation(
            this.currentDegree, -azimuthDegree,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        // This mode uses 210 ms with the default interpolator, against 1000 ms linear when a
        // location is known.
        ra.duration = 210
        ra.fillAfter = true
        imageCompass!!.startAnimation(ra)
        this.currentDegree = -azimuthDegree
    }

    /**
     * Switches to the next dial (1 to 5) and saves it.
     */
    private fun onDialClick() {
        // Cycles through 1..5: 4 → 5, 5 → 1, and a starting 0 → 1.
        if (dialValue < 5) dialValue = dialValue + 1 else dialValue = 1
        setDial(dialValue)
        // Persisted so that onResume restores the same style.
        dialPref!!.dialValue = dialValue
    }

    /**
     * Called on dial selected.
     * Changes the dial image and the pointer image.
     *
     * @param value the value of the dial
     */
    private fun setDial(value: Int) {
        // setSelection only handles 1..4, so value 5 leaves the frame indicators as they were.
        setSelection(value)
        // Names come from the value, e.g. 3 → "drawable/dial_3_l" and "drawable/dial_pin_3_l";
        // getIdentifier returns 0 when no such drawable exists.
        val dialResourceName = "drawable/dial_" + value + "_l"
        val pinResourceName = "drawable/dial_pin_" + value + "_l"
        val dialResourceId = resources.getIdentifier(dialResourceName, null,
            requireActivity().packageName)
        // global pointer image resource
        imgPointerResource = resources.getIdentifier(pinResourceName, null,
            requireActivity().packageName)
        // The images change only when both lookups succeed; otherwise the current images stay.
        if (dialResourceId > 0) {
            if (imgPointerResource > 0) {
                imageCompass!!.setImageResource(dialResourceId)
                imagePointer!!.setImageResource(imgPointerResource)
            }
        }

        // set blank pointer for default compass
        if (!locChk || accelerometer == null || magnetometer == null) {
            // The blank pin is used whenever there is no location or a sensor is missing; it also
            // overrides the pin that was just set.
            chkBlankPin = true
            imagePointer!!.setImageResource(R.drawable.blank_pin)
        }
    }

    /**
     * A centered short toast; showToastSensor below is the same with LENGTH_LONG.
     */
    fun showToast(msg: String?) {
        val toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun showToastSensor(msg: String?) {
        val toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    //fragment click
    override fun onClick(v: View?) {
        // The clicked frame layout's tag is the dial number; a missing tag throws
        // NullPointerException and a non-numeric one NumberFormatException.
        dialValue = v!!.tag.toString().toInt()
        setSelection(dialValue)
        setDial(dialValue)
        // save to pref
        dialPref!!.dialValue = dialValue
        // Advances the same alternating adPos counter as a dial tap.
        mController!!.adPos = mController!!.adPos + 1
        if (mController!!.adPos >= 2) {
            mController!!.adPos = 0
        }
    }

    private fun setSelection(value: Int) {
        when (value) {
            1 -> {
                tv_frame1!!.visibility = View.VISIBLE
                tv_frame2!!.visibility = View.GONE
                tv_frame3!!.visibility = View.GONE
                tv_frame4!!.visibility = View.GONE
            }
            2 -> {
                tv_frame1!!.visibility = View.GONE
                tv_frame2!!.visibility = View.VISIBLE
                tv_frame3!!.visibility = View.GONE
                tv_frame4!!.visibility = View.GONE
            }
            3 -> {
                tv_frame1!!.visibility = View.GONE
                tv_frame2!!.visibility = View.GONE
                tv_frame3!!.visibility = View.VISIBLE
                tv_frame4!!.visibility = View.GONE
            }
            4 -> {
                tv_frame1!!.visibility = View.GONE
                tv_frame2!!.visibility = View.GONE
                tv_frame3!!.visibility = View.GONE
                tv_frame4!!.visibility = View.VISIBLE
            }
        }
    }
    // fetch current location using gps /////////////
    private inner class AsyncTaskRunner : AsyncTask<String,String,String>()
    {
        private var resp: String? = null
        /**
         * Reads currentLocation on the worker thread only for its side effects on the fragment's
         * fields.
         */
        override fun doInBackground(vararg params: String): String? {
            currentLocation
            return resp
        }

        public override fun onPostExecute(result: String?) {
            // isGps reports whether GPSTracker could supply a location; if not, its settings alert
            // is shown instead.
            if (isGps) {
                pbar!!.setVisibility(View.GONE)
                if (this@FragmentQibla.latitude != 0.0 && this@FragmentQibla.latitude != -2.0 &&
                    this@FragmentQibla.longitude != 0.0 && this@FragmentQibla.longitude != -2.0)
                {
                    locChk = true
                }
                // Both coordinates at exactly 0.0 trigger the permission toast, but the bearing is
                // still computed.
                if (this@FragmentQibla.latitude == 0.0 && this@FragmentQibla.longitude == 0.0) {
                    Toast.makeText(
                        activity,
                        "Turn On Location Permission from Application Manager", Toast.LENGTH_SHORT
                    ).show()
                }
                // The bearing is computed here on the main thread because the getter writes to
                // views.
                qiblaDegree = bearing
                tvCity!!.text = city
            } else {
                pbar!!.setVisibility(View.GONE)
                gps!!.showSettingsAlert()
            }
        }

        /**
         * The progress bar is shown before the lookup and hidden in both onPostExecute branches.
         */
        public override fun onPreExecute() {

            // show the progress bar
            pbar!!.setVisibility(View.VISIBLE)
        }

        override fun onProgressUpdate(vararg text: String) {
        }
    }

    /**
     * A Unit-typed getter read for its side effects: it sets isGps and, when GPS can give a
     * location, latitude, longitude and city.
     */
    val currentLocation: Unit
        get() {
        // check if GPS enabled
        if (gps!!.canGetLocation()) {
            isGps = true
            latitude = gps!!.latitude
            longitude = gps!!.longitude
            try {
                val geoCoder =
                    Geocoder(activity, Locale.getDefault())
                // At most one address is requested; city keeps its previous value when the list is
                // empty or an IOException or IndexOutOfBoundsException is caught.
                val address = geoCoder.getFromLocation(latitude, longitude, 1)!!

                // get city from address
                if (address.size > 0) {
                    city = address[0].locality
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        } else {
            isGps = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only for request 1, RESULT_OK and a true "OK" extra; missing LAT or LON extras fall
        // back to 0.0, which leaves locChk unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.getBooleanExtra("OK", false)) {
                    latitude = data.getDoubleExtra("LAT", 0.0)
                    longitude = data.getDoubleExtra("LON", 0.0)
                    city = data.getStringExtra("CITY")
                    if (this@FragmentQibla.latitude != 0.0 && this@FragmentQibla.latitude != -2.0 &&
                        this@FragmentQibla.longitude != 0.0 && this@FragmentQibla.longitude != -2.0)
                    {
                        locChk = true
                    }
                    qiblaDegree = bearing
                    tvCity!!.text = city
                }
            }
        }
    }
    companion object {
        // intent extra keys for location updates
        const val LATITUDE = "lat"
        const val LONGITUDE = "lng"
        /**
         * Kept in the companion, so the pin resource found by setDial is shared by every instance
         * of this fragment.
         */
        private var imgPointerResource = 0
    }
    /**
     * LocationReceiver class; updates the location directly from the intent
     */
    private inner class LocationReceiver : BroadcastReceiver() {
        /**
         * Reads the city and the LATITUDE and LONGITUDE extras, updates locChk before storing the
         * coordinates, then recomputes the bearing; any exception is printed, and the remaining
         * steps are skipped.
         */
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val cityName = intent.getStringExtra("city")
                val latitude = intent.getDoubleExtra(LATITUDE, 0.0)
                val longitude = intent.getDoubleExtra(LONGITUDE, 0.0)
                if (latitude != 0.0 && latitude != -2.0 &&
                    longitude != 0.0 && longitude != -2.0)
                { locChk = true }
                // The placeholder city only triggers an error toast; the coordinates are still
                // applied.
                if (cityName == "--------") {
                    showToast(context.resources.getString(R.string.toast_get_city_error))
                }
                this@FragmentQibla.latitude = latitude
                this@FragmentQibla.longitude = longitude

                qiblaDegree = bearing
                tvCity!!.text = cityName
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
