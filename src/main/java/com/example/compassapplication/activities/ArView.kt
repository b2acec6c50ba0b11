/*
 * Runs a screen that shows the device's place, the bearing and distance from there to
 * SharedValues.KAABA_LOCATION, a sensor-accuracy bar and an optional camera preview behind the
 * layout. onCreateView finds the views, builds the location request, the settings request and the
 * callback, and starts the accuracy-bar thread. onResume then starts location updates or asks for
 * permission, restarts the camera if AR was on, and registers the sensors chosen by compassMethod;
 * onPause undoes the sensor and location work and saves counters. Each fix goes through
 * updateLocationInfo, and each sensor event stores a rotation matrix and orientation in
 * SharedValues. The AR flag in SharedValues is shared by the button, the permission callbacks and
 * the surface callbacks, so startAR and stopAR follow it.
 */
package com.example.compassapplication.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.hardware.Camera
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.compassapplication.R
import com.example.compassapplication.fragments.NoSwipeViewPager
import com.example.compassapplication.fragments.PagerAdapter
import com.example.compassapplication.helper.DataFilter
import com.example.compassapplication.helper.Formatter
import com.example.compassapplication.helper.SharedValues
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.IOException
import java.util.Locale

// AR view showing information about the location and the bearing towards the Kaaba
@Suppress("DEPRECATION")
class ArView : Fragment(), SensorEventListener, SurfaceHolder.Callback {
    /**
     * Created in onCreateView from the host activity; every later method dereferences it with !!,
     * so all of them rely on onCreateView having run while an activity was attached.
     */
    private var sharedValues: SharedValues? = null

    private var ivWallpaper: ImageView? = null
    /**
     * The open camera, or null while no preview runs; startAR opens it only when it is null, so
     * repeated calls reuse one instance, and stopAR releases it and sets it back to null.
     */
    private var mCamera: Camera? = null
    private var mSurfaceHolderCamera: SurfaceHolder? = null
    private var isCameraPermissionGranted = false
    /**
     * Read from SharedValues in onCreateView and written back in onPause; this class never changes
     * it in between.
     */
    private var fragmentCounter = 0
    private var openAppCounter = 0
    private var fragmentPager: NoSwipeViewPager? = null
    private var ibAR: ImageButton? = null
    private var tvDetectedLocationValue: TextView? = null
    private var tvLocationDataValue: TextView? = null
    private var tvBearingInfoValue: TextView? = null
    private var tvDistanceInfoValue: TextView? = null
    private var tvAccuracyInfoValue: TextView? = null
    private var pbAccuracy: ProgressBar? = null
    /**
     * Counts location-permission denials since the view was created; requestLocationPermissions
     * stops asking without a rationale once it passes 1.
     */
    private var deniedPermissionCounter = 0

    // *************** Location
    private var geocoder: Geocoder? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mSettingsClient: SettingsClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mLocationCallback: LocationCallback? = null
    /**
     * Turned false when the settings dialog is cancelled or settings cannot be changed; while
     * false, onResume and the permission callback no longer start updates and stopLocationUpdates
     * skips removal.
     */
    private var mRequestingLocationUpdates: Boolean? = null

    // *************** Sensor Event Listener
    private var mSensorManager: SensorManager? = null
    private var accelerometerAccuracy = 100  // 100 marks an accuracy that has not been reported yet
    private var magneticAccuracy = 100 // is set to 100
    /**
     * Each sensor type has its own filter instance, so accelerometer readings never pass through
     * the magnetic filter and the reverse.
     */
    private val dfGravity = DataFilter(3)
    private val dfMagnetic = DataFilter(3)

    /**
     * Latest filtered readings for compass method 0; both start as zeros, so until each type has
     * reported once the matrix is built with a zero vector for the missing one.
     */
    private var mGravityData = FloatArray(3)
    private var mMagneticData = FloatArray(3)
    private val mOrientation = FloatArray(3)
    /**
     * Sixteen entries, so getRotationMatrix and getRotationMatrixFromVector fill it as a 4x4
     * matrix; the same arrays are reused and handed to SharedValues on every event.
     */
    private val mRotationMatrix = FloatArray(16)

    /**
     * Walks smoothedAccuracy towards its target; onAccuracyChanged checks whether it is still
     * alive to choose between changing the target and starting a new walk.
     */
    private var accuracyBarThread: Thread? = null
    private var accuracyBarHandler:Handler? = null

    /**
     * Value shown on pbAccuracy; only the bar thread changes it after onCreateView resets it.
     */
    private var smoothedAccuracy : Int = 0
    @Volatile private var smoothedTargetAccuracy : Int = 0

    private var formatter: Formatter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.aractivity, container, false)

        sharedValues = activity?.let { SharedValues(it) }
        fragmentCounter = sharedValues!!.fragmentCounter
        openAppCounter = sharedValues!!.openAppCounter
        formatter = Formatter()

        tvDetectedLocationValue = root.findViewById<TextView>(R.id.tvDetectedLocationValue)
        tvLocationDataValue = root.findViewById<TextView>(R.id.tvLocationDataValue)
        tvBearingInfoValue = root.findViewById<TextView>(R.id.tvBearingInfoValue)
        tvDistanceInfoValue = root.findViewById<TextView>(R.id.tvDistanceInfoValue)
        tvAccuracyInfoValue = root.findViewById<TextView>(R.id.tvAccuracyInfoValue)

        pbAccuracy = root.findViewById<ProgressBar>(R.id.pbAccuracy)
        // Range 0 to 180 so the targets 0, 60, 120 and 180 from sensor accuracies 0 to 3 give an
        // empty bar, a third, two thirds and a full bar.
        pbAccuracy!!.max = MAX_SMOOTHED_ACCURACY

        val navigation = root.findViewById<BottomNavigationView>(R.id.navigation)
        navigation.inflateMenu(R.menu.navigation)

        fragmentPager = root.findViewById<NoSwipeViewPager>(R.id.fragment_container)
        val adapter = PagerAdapter(requireActivity().supportFragmentManager)
        // Keeps up to three pages on each side of the current one alive in the pager.
        fragmentPager!!.offscreenPageLimit = 3
        fragmentPager!!.adapter = adapter

        deniedPermissionCounter = 0

        // *************** Location Initialisation
        // Create new geocoder and initialise locationservice from system
        geocoder = Geocoder(requireActivity(), Locale.ENGLISH)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        mSettingsClient = LocationServices.getSettingsClient(requireActivity())
        // Order matters: buildLocationSettingsRequest reads mLocationRequest with !!, so
        // createLocationRequest must run before it; the callback only has to exist before onResume
        // starts updates.
        createLocationCallback()
        createLocationRequest()
        buildLocationSettingsRequest()
        // Updates are wanted by default each time the view is created; onResume acts on this flag.
        mRequestingLocationUpdates = true

        // *************** Sensor Initialisation
        mSensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // *************** Camera View Initialisation
        ivWallpaper = root.findViewById<ImageView>(R.id.wallpaper)
        ibAR = root.findViewById<ImageButton>(R.id.ibAR)
        // The flag is flipped before startAR or stopAR runs, since both read it through
        // setARButtonBackground; a failed startAR sets it back to false.
        ibAR!!.setOnClickListener {
            // Swapping activity state
            if (!sharedValues!!.isAROn) {
                sharedValues!!.setAROn(true)
                startAR()
            } else {
                sharedValues!!.setAROn(false)
                stopAR()
            }
        }
        requireActivity().window.setFormat(PixelFormat.UNKNOWN)
        // The preview draws into this SurfaceView; registering this fragment as its callback lets
        // surfaceChanged and surfaceDestroyed start and stop the preview with the surface.
        val svCamera = root.findViewById<SurfaceView>(R.id.camera_surface_view)
        svCamera.setZOrderMediaOverlay(false)
        mSurfaceHolderCamera = svCamera.getHolder()
        mSurfaceHolderCamera!!.addCallback(this)

        // A new view's bar shows 0, so the walk starts from there.
        smoothedAccuracy = 0
        // Before any accuracy report, 25 gives a target of 1500, so the bar climbs one unit per 25
        // ms and stays full once past 180; the first onAccuracyChanged then lowers the target
        // while this thread still runs.
        setupAccuracyBar(25)

        return root
    }

    // *************** Initialize Sensor and Location when Activity is visible and requesting permissions
    override fun onResume() {
        super.onResume()

        // Location
        if (mRequestingLocationUpdates as Boolean && checkLocationPermissions()) {
            startLocationUpdates()
        } else if (!checkLocationPermissions()) {
            requestLocationPermissions()
        }

        // Camera
        isCameraPermissionGranted = true
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            isCameraPermissionGranted = false
            sharedValues!!.setAROn(false)
        }
        setARButtonBackground()
        if (sharedValues!!.isAROn) {
            startAR()
        }

        // Sensor (compass method 0: accelerometer and magnetic field, 1: rotation vector)
        if (sharedValues!!.compassMethod == 0) {
            val accelerometerSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val magneticFieldSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            // Both sensors use SENSOR_DELAY_GAME; a compassMethod other than 0 or 1 registers
            // nothing, so onSensorChanged never runs.
            mSensorManager!!.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME)
            mSensorManager!!.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_GAME)
        } else if (sharedValues!!.compassMethod == 1) {
            val rotationVectorSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            mSensorManager!!.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun onPause() {
        super.onPause()

        // Sensor & Location
        mSensorManager!!.unregisterListener(this)
        stopLocationUpdates()

        // The counters are written and saved on every pause, even when they have not changed.
        sharedValues!!.setOpenAppCounter(openAppCounter)
        sharedValues!!.setFragmentCounter(fragmentCounter)
        sharedValues!!.savePersistently()
    }

    // *************** Camera
    private fun requestCameraPermission() {
        // Returns early when already granted, so callers may call it without checking first.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA)) {

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Never ask again" checkbox.
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.title_camera_permission)
                    .setMessage(R.string.message_camera_permission)
                    .setPositiveButton(R.string.text_ok) { dialog, which ->
                        // Camera permission is needed to read and process camera
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
                    }
                    .create().show()
        } else {
            // Camera permission has not been granted yet. Request
            // it directly.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    // *************** Location Init Facility
    private fun checkLocationPermissions(): Boolean {
        // Only fine location is checked; a grant of coarse location alone counts as not granted.
        val permissionState = ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermissions() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
        // With a rationale the request goes out at once; otherwise (first ask, or "never ask
        // again") it goes out only while deniedPermissionCounter is 0 or 1, so at most one
        // recorded denial is followed by another plain request.
        if (shouldProvideRationale) {
            requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CODE_LOCATION_PERMISSION
            )
        } else {
            if (deniedPermissionCounter <= 1) {
                requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_CODE_LOCATION_PERMISSION
                )
            }
        }
    }

    // *************** Permission request callback
    @Suppress("deprecation")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // *************** Location
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // An empty grantResults, as from an interrupted request, is ignored for both request
            // codes.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Each denial is counted and sends the user to this package's app details
                    // screen in the system settings.
                    deniedPermissionCounter++
                    // Permission denied.
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri: Uri = Uri.fromParts("package", requireActivity().packageName, null)
                    intent.data = uri
                    startActivity(intent)
                } else {
                    // Permission granted.
                    if (mRequestingLocationUpdates as Boolean) {
                        startLocationUpdates()
                    }
                }
            }
        }
        // *************** Camera
        else if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty()) {
            // A grant turns AR on and starts the preview; a denial leaves the flag as it was and
            // shows a dialog whose neutral button opens app settings.
            isCameraPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (isCameraPermissionGranted) {
                sharedValues!!.setAROn(true)
                startAR()
            } else {
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                builder.setTitle(R.string.title_camera_permission_denied)
                        .setMessage(R.string.message_camera_permission_denied)
                        .setNeutralButton(R.string.text_settings) { dialog, which ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireActivity().packageName, null))
                            startActivity(intent)
                        }
                        .setPositiveButton(R.string.text_ok, null)
                        .create().show()
            }
        }
    }

    // *************** Location Init Facility
    private fun createLocationRequest() {
        // Both intervals are 5000 ms with balanced-power priority; this same request is what
        // buildLocationSettingsRequest asks the settings check about.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }

    private fun createLocationCallback() {
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // lastLocation is the most recent fix in the batch; each result leads to one
                // updateLocationInfo call on the looper passed in startLocationUpdates.
                val location = locationResult.lastLocation
                updateLocationInfo(location)
            }
        }
    }

    // *************** Location Init Facility
    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        mLocationSettingsRequest = builder.build()
    }

    // *************** Location callback used for resolution (go to settings)
    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_CHECK_SETTINGS is the code startLocationUpdates sends with the resolution
        // dialog; a cancel stops further attempts until onCreateView sets the flag to true again.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_CANCELED) {
            mRequestingLocationUpdates = false
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient!!.checkLocationSettings(mLocationSettingsRequest!!)
                .addOnSuccessListener(requireActivity()) {
                    // Updates are requested only after the settings check passes; the success
                    // listener is bound to the activity, so Looper.myLooper() here is the main
                    // looper and fixes arrive on the main thread.
                    mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!,
                            mLocationCallback!!, Looper.myLooper()!!)
                }
                .addOnFailureListener(requireActivity()) { e ->
                    when ((e as ApiException).statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                            try {
// Show the dialog from this fragment, so that its result reaches
// onActivityResult() below.
                                val rae = e as ResolvableApiException
                                startIntentSenderForResult(rae.resolution.intentSender, REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null)
                            } catch (sie: IntentSender.SendIntentException) {
                                Log.d("a", "abc")
                            }

                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            Toast.makeText(requireActivity(), getString(R.string.location_inadequate), Toast.LENGTH_LONG).show()
                            mRequestingLocationUpdates = false
                        }
                        else -> {
                        }
                    }
                }
    }

    private fun stopLocationUpdates() {
        // Removal happens only while the flag is set; the empty complete listener adds no handling
        // of the result.
        if (mRequestingLocationUpdates as Boolean) {
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
                    .addOnCompleteListener(requireActivity()) { }
        }
    }

    // *************** Update LocationData
    fun updateLocationInfo(location: Location) {
        // Defaults shown when geocoding gives nothing usable.
        var cityName: String? = "Unknown"
        var adminAreaName: String? = "Unknown"
        var noError = true
        // The values returned by the SharedValues setters are the ones used below, so the
        // displayed numbers are whatever SharedValues hands back.
        val latitude: Double = sharedValues!!.setLastLatitude(location.latitude)
        val longitude: Double = sharedValues!!.setLastLongitude(location.longitude)
        // Field for the current position and time, with altitude converted to float; it is stored
        // in SharedValues for use elsewhere.
        val geomagneticField = GeomagneticField(latitude.toFloat(), longitude.toFloat(), location.altitude.toFloat(), System.currentTimeMillis())
        sharedValues!!.setGeomagneticField(geomagneticField)
        try {
            // Asks for at most one address; any exception from the lookup sets noError to false,
            // so the fallback block below runs.
            val address = geocoder!!.getFromLocation(latitude, longitude, 1)
            if (address != null) {
                // An empty result list makes address[0] throw, which the outer catch also turns
                // into noError = false.
                val locality = address[0].locality
                // The block in the catch runs only when reading subAdminArea throws; it then fills
                // the views with the locality at once.
                try {
                    adminAreaName = address[0].subAdminArea
                } catch (e: Exception) {
                    sharedValues!!.setLastLocality(locality)
                    sharedValues!!.setLastSubAdminArea(adminAreaName)
                    val bearing: Float = sharedValues!!.setLastBearing(location.bearingTo(SharedValues.KAABA_LOCATION))
                    val distance: Float = sharedValues!!.setLastDistance(location.distanceTo(SharedValues.KAABA_LOCATION))
                    val eastWest: String = getString(R.string.to_the_east)
                    val locationText = "$locality, $adminAreaName"
                    val coordinatesText = getString(R.string.lat) + formatter!!.geoFormat.format(latitude) + getString(R.string.lon) + formatter!!.geoFormat.format(longitude)
                    val bearingText = formatter!!.angleFormat.format(Math.abs(bearing.toDouble())) + getString(R.string.degree_from_north) + eastWest + ")"
                    val distanceText = formatter!!.distanceFormat.format((distance / 1000).toDouble()) + getString(R.string.km) + " / " +
                            formatter!!.distanceFormat.format((distance * 0.000621371)) + getString(R.string.mil)
                    tvDetectedLocationValue!!.text = locationText
                    tvLocationDataValue!!.text = coordinatesText
                    tvBearingInfoValue!!.text = bearingText
                    tvDistanceInfoValue!!.text = distanceText
                }
                // cityName takes the locality even when it is null, replacing the "Unknown"
                // default.
                cityName = locality
            } else {
                noError = false
            }
        } catch (e: Exception) {
            noError = false
        }
        // On a failed lookup this block fills the views with the defaults; the block below runs in
        // every case and writes the same views again, so the final text always comes from it.
        if (!noError) {
            sharedValues!!.setLastLocality(cityName)
            sharedValues!!.setLastSubAdminArea(adminAreaName)
            val bearing: Float = sharedValues!!.setLastBearing(location.bearingTo(SharedValues.KAABA_LOCATION))
            val distance: Float = sharedValues!!.setLastDistance(location.distanceTo(SharedValues.KAABA_LOCATION))
            val eastWest = getString(R.string.to_the_east)
            val locationText = "$cityName, $adminAreaName"
            val coordinatesText = getString(R.string.lat) + formatter!!.geoFormat.format(latitude) + getString(R.string.lon) + formatter!!.geoFormat.format(longitude)
            val bearingText = formatter!!.angleFormat.format(Math.abs(bearing.toDouble())) + getString(R.string.degree_from_north) + eastWest + ")"
            val distanceText = formatter!!.distanceFormat.format((distance / 1000).toDouble()) + getString(R.string.km) + " / " +
                    formatter!!.distanceFormat.format((distance * 0.000621371)) + getString(R.string.mil)
            tvDetectedLocationValue!!.text = locationText
            tvLocationDataValue!!.text = coordinatesText
            tvBearingInfoValue!!.text = bearingText
            tvDistanceInfoValue!!.text = distanceText
        }
        // Runs for every fix, whatever the geocoding outcome, storing locality, area, bearing and
        // distance again.
        sharedValues!!.setLastLocality(cityName)
        sharedValues!!.setLastSubAdminArea(adminAreaName)
        val bearing: Float = sharedValues!!.setLastBearing(location.bearingTo(SharedValues.KAABA_LOCATION))
        val distance: Float = sharedValues!!.setLastDistance(location.distanceTo(SharedValues.KAABA_LOCATION))

        // Location.bearingTo gives degrees east of true north from -180 to 180; a negative value
        // is shown as its absolute value with the west label, so -45.5 shows 45.5 to the west and
        // 30 shows 30 to the east.
        var eastWest: String = getString(R.string.to_the_east)
        if (bearing < 0) {
            eastWest = getString(R.string.to_the_west)
        }
        val locationText = "$cityName, $adminAreaName"
        val coordinatesText = getString(R.string.lat) + formatter!!.geoFormat.format(latitude) + getString(R.string.lon) + formatter!!.geoFormat.format(longitude)
        val bearingText = formatter!!.angleFormat.format(Math.abs(bearing.toDouble())) + getString(R.string.degree_from_north) + eastWest + ")"
        // distanceTo returns metres: 12,345,000 m shows as 12345 km and 12,345,000 × 0.000621371 ≈
        // 7670.8 miles, each through distanceFormat.
        val distanceText = formatter!!.distanceFormat.format((distance / 1000).toDouble()) + getString(R.string.km) + " / " +
                formatter!!.distanceFormat.format((distance * 0.000621371)) + getString(R.string.mil)
        tvDetectedLocationValue!!.text = locationText
        tvLocationDataValue!!.text = coordinatesText
        tvBearingInfoValue!!.text = bearingText
        tvDistanceInfoValue!!.text = distanceText
    }

    // *************** Sensor accuracy changed
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Only accelerometer and magnetic-field accuracies are tracked here; any other sensor type
        // still updates the last accuracy and the bar.
        if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerAccuracy = accuracy
        }
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = accuracy
        }
        // Receives the accuracy of whichever sensor reported last, so the two sensors can
        // overwrite each other's value.
        sharedValues!!.setLastAccuracy(accuracy)
        // The bar walks to the reported accuracy (0 to 3, shown as 0 to 180). A walk that has
        // already ended is started again.
        if (accuracyBarThread!!.isAlive) smoothedTargetAccuracy = accuracy * 60 else setupAccuracyBar(accuracy)

        // Interrupting wakes the bar thread from its 25 ms sleep so the next step happens at once;
        // an exception here is only logged.
        try {
            accuracyBarThread!!.interrupt()
        } catch (e: Exception) {
            Log.d("a", "abc")
        }
    }

    // *************** Sensor values changed
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        val sensorType = sensorEvent.sensor.type

        // Until both tracked accuracies have a value (100 means none yet), each event's own
        // accuracy fills them in; afterwards only onAccuracyChanged changes them.
        if (accelerometerAccuracy == 100 || magneticAccuracy == 100) {
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                accelerometerAccuracy = sensorEvent.accuracy
            } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticAccuracy = sensorEvent.accuracy
            }
        }

        // Select correct angle setting method here and save angle in the shared values
        if (sharedValues!!.compassMethod == 0) {
            // Method 0: a reading updates its filtered array, then the matrix is rebuilt from both
            // latest arrays; any other sensor type returns early, so a rotation-vector event does
            // nothing here.
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                mGravityData = dfGravity.filterMA(sensorEvent.values)
            } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagneticData = dfMagnetic.filterMA(sensorEvent.values)
            } else {
                return
            }
            // Matrix and orientation (azimuth, pitch and roll in radians) are stored after every
            // accelerometer or magnetic event.
            SensorManager.getRotationMatrix(mRotationMatrix, null, mGravityData, mMagneticData)
            SensorManager.getOrientation(mRotationMatrix, mOrientation)

            sharedValues!!.setRotationMatrix(mRotationMatrix)
            sharedValues!!.setOrientation(mOrientation)
        } else if (sharedValues!!.compassMethod == 1) {
            // Method 1 builds the matrix straight from the rotation vector; events of other types
            // are ignored.
            if (sensorType == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, sensorEvent.values)
                SensorManager.getOrientation(mRotationMatrix, mOrientation)

                sharedValues!!.setRotationMatrix(mRotationMatrix)
                sharedValues!!.setOrientation(mOrientation)
            }
        }
    }

    // *************** Surface View
    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // A change in surface size or format restarts the preview; startAR keeps an already open
        // camera and only attaches the holder again.
        if (sharedValues!!.isAROn) {
            startAR()
        }
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {}

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // The camera is released with the surface, but the flag stays on, so the next
        // surfaceChanged or onResume starts the preview again.
        if (sharedValues!!.isAROn) {
            stopAR()
        }
    }

    fun startAR() {
        try {
            // Without permission it only asks; onRequestPermissionsResult calls startAR again when
            // the grant arrives.
            if (isCameraPermissionGranted) {
                if (mCamera == null) {
                    mCamera = Camera.open()
                    // setDisplayOrientation turns the preview 90 degrees clockwise; it runs only
                    // when the camera is newly opened.
                    mCamera!!.setDisplayOrientation(90)
                }
                try {
                    // An IOException here is only printed; startPreview still runs after it.
                    mCamera!!.setPreviewDisplay(mSurfaceHolderCamera)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                mCamera!!.startPreview()
                // Hides the wallpaper image so the preview shows in its place; stopAR makes it
                // visible again.
                ivWallpaper!!.visibility = View.INVISIBLE

                setARButtonBackground()
            } else {
                requestCameraPermission();
            }
        }
        catch (e : RuntimeException){
            // Camera.open throws a RuntimeException when the camera is in use or access is
            // refused. AR is switched off either way; a missing permission is asked for again.
            sharedValues!!.setAROn(false)
            setARButtonBackground()
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                isCameraPermissionGranted = false
                requestCameraPermission()
            }
        }
    }

    fun stopAR() {
        // Without camera permission nothing happens, so the wallpaper and the button stay as they
        // are.
        if (isCameraPermissionGranted) {
            if (mCamera != null) {
                // stopPreview comes before release, and the field is cleared so the next startAR
                // opens a new camera.
                mCamera!!.stopPreview()
                mCamera!!.release()
                mCamera = null
            }
            ivWallpaper!!.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ibAR!!.background = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_ar_disabled)
            } else {
                ibAR!!.setBackgroundResource(R.drawable.ic_ar_disabled)
            }
            setARButtonBackground()
        }
    }

    /**
     * Picks the enabled or disabled drawable from the shared flag alone; below Jelly Bean it sets
     * the resource instead of a Drawable.
     */
    private fun setARButtonBackground(){
        if (sharedValues!!.isAROn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ibAR!!.background = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_ar_enabled)
            } else {
                ibAR!!.setBackgroundResource(R.drawable.ic_ar_enabled)
            }
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ibAR!!.background = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_ar_disabled)
            } else {
                ibAR!!.setBackgroundResource(R.drawable.ic_ar_disabled)
            }
        }
    }

    private fun setupAccuracyBar(accuracy : Int) {
        // The target is accuracy * 60: a sensor accuracy of 0 to 3 aims at 0, 60, 120 or 180.
        // Until the first report, the call with 25 aims at 1500. The shown value moves one unit per
        // ACCURACY_REFRESH_TIME. ProgressBar clamps anything above MAX_SMOOTHED_ACCURACY (180) to a
        // full bar.
        smoothedTargetAccuracy = accuracy * 60
        // Handler() with no looper binds to the calling thread's looper, here the main one, so the
        // blocks posted below change views on the main thread.
        accuracyBarHandler = Handler()
        accuracyBarThread = Thread {
            // The walk goes on until the shown value equals the target and does not end while the
            // shown value is 0; from 0 to a target of 120 it takes 120 steps, about 3 s.
            while (smoothedAccuracy != smoothedTargetAccuracy || smoothedAccuracy == 0) {

                // move the shown accuracy one step towards the target
                if (smoothedAccuracy < smoothedTargetAccuracy) {
                    smoothedAccuracy++
                } else if (smoothedAccuracy > smoothedTargetAccuracy) {
                    smoothedAccuracy--
                }

                // An interrupt from onAccuracyChanged only cuts the sleep short; the loop carries
                // on with the current target.
                try {
                    Thread.sleep(ACCURACY_REFRESH_TIME)
                } catch (e: InterruptedException) {
                }

                // Each step posts one block, which reads smoothedAccuracy when it runs rather than
                // when it was posted.
                accuracyBarHandler!!.post {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        pbAccuracy!!.setProgress(smoothedAccuracy, true)
                    }
                    else {
                        pbAccuracy!!.progress = smoothedAccuracy
                    }

                    // Hue runs from 0 (red) at 0 to 120 (green) at 180; a value of 90 gives hue
                    // 60, yellow.
                    val accuracyColor = smoothedAccuracy.toFloat() / MAX_SMOOTHED_ACCURACY * 120F
                    pbAccuracy!!.progressDrawable.setColorFilter(Color.HSVToColor(floatArrayOf(accuracyColor, 1F, 1F)), PorterDuff.Mode.SRC_IN)

                    // Values 0 to 60 read bad, 61 to 120 medium and above 120 high, so sensor
                    // accuracy 1 (60) ends as bad, 2 (120) as medium and 3 (180) as high.
                    when {
                        smoothedAccuracy <= 60 -> {
                            tvAccuracyInfoValue!!.setText(R.string.accuracy_bad)
                        }
                        smoothedAccuracy <= 120 -> {
                            tvAccuracyInfoValue!!.setText(R.string.accuracy_medium)
                        }
                        else -> {
                            tvAccuracyInfoValue!!.setText(R.string.accuracy_high)
                        }
                    }
                }
            }
        }
        accuracyBarThread!!.start()
    }


    companion object {
        /**
         * Each request code is distinct so permission results and the settings-dialog result can
         * be told apart; 101 is used only with onActivityResult.
         */
        private const val REQUEST_CODE_LOCATION_PERMISSION = 100
        private const val REQUEST_CAMERA_PERMISSION = 102
        private const val UPDATE_INTERVAL_IN_MILLISECONDS = (1000 * 5).toLong()
        private const val REQUEST_CHECK_SETTINGS = 101
        private const val MAX_SMOOTHED_ACCURACY = 180
        /**
         * One unit per 25 ms, so crossing the full range of 180 takes 4.5 s.
         */
        private const val ACCURACY_REFRESH_TIME = 25L
    }
}
