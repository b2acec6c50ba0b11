/*
 * Draws the Kaaba marker, a user marker and a green geodesic line between them on a Google map,
 * and drives the camera in one of several modes: framing both points, a close tilted view at the
 * user facing the stored bearing, the Kaaba alone, or following the device heading. Location,
 * bearing, distance and orientation are read from SharedValues. One Handler runs two
 * self-rescheduling runnables. The location runnable, started in onResume, redraws the map objects
 * and re-applies the current mode; the heading runnable rotates the camera while following is on.
 * Touches pass through TouchableWrapper, which pauses these modes while a finger is down.
 */
package com.example.compassapplication.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.example.compassapplication.R
import com.example.compassapplication.helper.Formula
import com.example.compassapplication.helper.SharedValues
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil

class MapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    // User and Kaaba positions
    private var userPosition = LatLng(0.0, 0.0)
    private val kaabaPosition = LatLng(21.4224870,39.8262060)

    // UI components
    private var btMapSelect: ImageView? = null
    private var btCompass: ImageView? = null
    private var btCenter: ImageView? = null
    private var btQibla: ImageView? = null

    // Shared values
    var sharedValues: SharedValues? = null

    // Layout dimensions
    var layoutWidth = 0
    var layoutHeight = 0

    // Map components
    var googleMap: GoogleMap? = null
    private var kaabaMarker: Marker? = null
    private var userMarker: Marker? = null
    private var polyline: Polyline? = null
    private var isFollowCompass = false
    /**
     * Set when following was stopped with isTemporary = true. This lets onResume, a touch release
     * or the end of the qibla animation restart following.
     */
    var isFollowCompassTemporarilyDisabled = false

    // Camera control flags
    var isShowCenter = true
    var isShowUserQibla = false

    // Handlers and refresh times
    var handler = Handler()
    private var locationUpdaterRunnable: Runnable? = null
    var locationUpdaterRefreshTimeMillis = 5000
    private var headingUpdaterRunnable: Runnable? = null
    var headingUpdaterRefreshTimeMillis = 50

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.fragment_map, viewGroup, false)
        // Null only when the fragment has no activity. Every later use dereferences it with !!.
        sharedValues = activity?.let { SharedValues(it) }

        // Initialize Google Maps
        try {
            MapsInitializer.initialize(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Get layout dimensions
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Records the root size once after the first layout and then unregisters itself. Until
            // then both fields are 0, and paddingCalc returns 0.
            override fun onGlobalLayout() {
                layoutWidth = view.width
                layoutHeight = view.height

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("DEPRECATION")
                    view.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })

        // Initialize UI components
        btMapSelect = view.findViewById<ImageView>(R.id.btMapSelect)
        btCompass = view.findViewById<ImageView>(R.id.btCompass)
        btCenter = view.findViewById<ImageView>(R.id.btCenter)
        btQibla = view.findViewById<ImageView>(R.id.btQibla)

        // The map is a child fragment. googleMap stays null until getMapAsync delivers it to
        // onMapReady.
        val supportMapFragment = childFragmentManager
            .findFragmentById(R.id.google_maps) as SupportMapFragment
        supportMapFragment.getMapAsync(this)

        // Set up location update runnable
        locationUpdaterRunnable = object : Runnable {
            // Reposts itself after each run, so it repeats until onPause removes it.
            override fun run() {
                updateUI()
                handler.postDelayed(this, locationUpdaterRefreshTimeMillis.toLong())
            }
        }

        // Set up heading update runnable
        headingUpdaterRunnable = object : Runnable {
            // Keeps the user's position and the current zoom and tilt, but sets the bearing from
            // orientation[0] converted from radians to degrees. For example, π/2 gives 90°.
            // moveCamera jumps without animating, so the camera can be updated every 50 ms.
            override fun run() {
                googleMap!!.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(LatLng(sharedValues!!.lastLatitude, sharedValues!!.lastLongitude))
                            .zoom(googleMap!!.cameraPosition.zoom)
                            .tilt(googleMap!!.cameraPosition.tilt)
                            .bearing(Math.toDegrees(sharedValues!!.orientation[0].toDouble()).toFloat())
                            .build()
                    )
                )
                handler.postDelayed(this, headingUpdaterRefreshTimeMillis.toLong())
            }
        }

        // Wrap view with touchable wrapper
        val touchableWrapper = TouchableWrapper(activity)
        touchableWrapper.addView(view)

        return touchableWrapper
    }

    override fun onResume() {
        super.onResume()
        // The first periodic refresh comes after a full delay; onMapReady has already done an
        // immediate one.
        handler.postDelayed(locationUpdaterRunnable!!, locationUpdaterRefreshTimeMillis.toLong())
        // Restores heading following that onPause stopped temporarily.
        if (isFollowCompassTemporarilyDisabled) {
            enableUserHeading()
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(locationUpdaterRunnable!!)
        // Temporary, so the compass icon stays "on" and onResume can restore following.
        disableUserHeading(true)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.setOnMarkerClickListener(this)
        val uiSettings = googleMap.uiSettings
        uiSettings.isZoomControlsEnabled = true
        uiSettings.isMyLocationButtonEnabled = true
        // Needs btMapSelect (set in onCreateView) and googleMap (set just above), because
        // setMapType dereferences both.
        setMapType(sharedValues!!.lastMapSelection)

        kaabaMarker = googleMap.addMarker(
            MarkerOptions()
                .position(kaabaPosition)
                .title("Kaaba")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.kaaba))
                .anchor(.5f, .5f)
        )

        // Either location permission is enough to turn on the my-location layer. Without one, the
        // layer stays off and nothing is requested here.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                requireActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            googleMap.isMyLocationEnabled = true
        }

        btMapSelect!!.setOnClickListener { showMapTypeSelectorDialog() }

        btCompass!!.setOnClickListener {
            if (!isFollowCompass) enableUserHeading()
            else disableUserHeading(false)
        }

        btCenter!!.setOnClickListener { showCenter() }

        btQibla!!.setOnClickListener { showUserQibla() }

        // Matches the initial isFollowCompass = false.
        btCompass!!.setImageResource(R.drawable.ic_compass_off)

        // Draws at once instead of waiting for the first location refresh.
        updateUI()
    }

    /**
     * With a known location, stops following and animates to a view that frames both points.
     * Without one, it falls back to showKaaba.
     */
    private fun showCenter() {
        if (updateAndCheckUserLocation()) {
            disableUserHeading(false)
            isShowCenter = true
            isShowUserQibla = false
            // The result is read as latitude at index 0 and longitude at index 1.
            val midPoint = Formula.midPoint(
                sharedValues!!.lastLatitude,
                sharedValues!!.lastLongitude,
                kaabaPosition.latitude,
                kaabaPosition.longitude
            )
            // newLatLngBounds can throw if the map view has not been laid out yet. In that case
            // the catch only logs, and the camera stays where it was.
            try {
                googleMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        calculateBounds(
                            LatLng(
                                midPoint[0], midPoint[1]
                            ), ((sharedValues!!.lastDistance / 2.0f).toDouble())
                        ),
                        paddingCalc(.75f)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            showKaaba()
        }
    }

    /**
     * Stops following only temporarily. Both animation callbacks then restart it if it had been
     * on. enableUserHeading clears isShowUserQibla, so the periodic refresh will not replay this
     * animation afterwards.
     */
    private fun showUserQibla() {
        if (updateAndCheckUserLocation()) {
            disableUserHeading(true)
            isShowCenter = false
            isShowUserQibla = true
            googleMap!!.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(
                            LatLng(
                                sharedValues!!.lastLatitude, sharedValues!!.lastLongitude
                            )
                        )
                        .zoom(googleMap!!.maxZoomLevel)
                        .tilt(getMaximumTilt(googleMap!!.maxZoomLevel))
                        .bearing(sharedValues!!.lastBearing)
                        .build()
                ), object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        if (isFollowCompassTemporarilyDisabled) {
                            enableUserHeading()
                        }
                    }

                    override fun onCancel() {
                        if (isFollowCompassTemporarilyDisabled) {
                            enableUserHeading()
                        }
                    }
                }
            )
        }
    }

    /**
     * Flat, north-up view at zoom 15.5. It clears both mode flags, so updateUI stops moving the
     * camera until a button is pressed.
     */
    private fun showKaaba() {
        disableUserHeading(false)
        isShowCenter = false
        isShowUserQibla = false
        googleMap!!.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(kaabaPosition)
                    .zoom(15.5f)
                    .tilt(0f)
                    .bearing(0f)
                    .build()
            )
        )
    }

    /**
     * Only starts when following is off and a location is known. The guard prevents posting the
     * heading runnable twice. Following clears both camera modes so the periodic refresh does not
     * fight the heading.
     */
    fun enableUserHeading() {
        if (!isFollowCompass && updateAndCheckUserLocation()) {
            handler.postDelayed(headingUpdaterRunnable!!, headingUpdaterRefreshTimeMillis.toLong())
            btCompass!!.setImageResource(R.drawable.ic_compass_on)
            isFollowCompass = true
            isFollowCompassTemporarilyDisabled = false
            isShowCenter = false
            isShowUserQibla = false
        }
    }

    /**
     * Does nothing when not following, so the temporary flag can only become true if following was
     * actually active. A permanent stop resets the flag to false. stopAnimation cancels any camera
     * animation in progress.
     */
    fun disableUserHeading(isTemporary: Boolean) {
        if (isFollowCompass) {
            googleMap!!.stopAnimation()
            handler.removeCallbacks(headingUpdaterRunnable!!)
            if (!isTemporary) btCompass!!.setImageResource(R.drawable.ic_compass_off)
            isFollowCompass = false
            isFollowCompassTemporarilyDisabled = isTemporary
        }
    }

    /**
     * The checked item is mapType - 1. This works because GoogleMap's NORMAL, SATELLITE, TERRAIN
     * and HYBRID constants are 1 to 4, in the same order as MAP_TYPE_ITEMS. The picked index, 0 to
     * 3, goes straight to setMapType.
     */
    private fun showMapTypeSelectorDialog() {
        val dialogTitle = getString(R.string.select_map_type)
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(dialogTitle)
        builder.setSingleChoiceItems(
            MAP_TYPE_ITEMS, googleMap!!.mapType - 1
        ) { dialog: DialogInterface, which: Int ->
            setMapType(which)
            dialog.dismiss()
        }
        val builderDialog = builder.create()
        builderDialog.setCanceledOnTouchOutside(true)
        builderDialog.show()
    }

    /**
     * Offsets the centre by the given distance to the north, east, south and west, and returns the
     * smallest box holding all four points. With half the user-to-Kaaba distance around the
     * midpoint, both endpoints lie roughly on its edge.
     */
    private fun calculateBounds(latLng: LatLng, distanceInMeters: Double): LatLngBounds {
        val builder = LatLngBounds.builder()
        builder.include(SphericalUtil.computeOffset(latLng, distanceInMeters, 0.0))
        builder.include(SphericalUtil.computeOffset(latLng, distanceInMeters, 90.0))
        builder.include(SphericalUtil.computeOffset(latLng, distanceInMeters, 180.0))
        builder.include(SphericalUtil.computeOffset(latLng, distanceInMeters, 270.0))
        return builder.build()
    }

    /**
     * Example: a 1080×1920 layout with 0.75 gives min 1080, and (1080 − 810) / 2 = 135 px of
     * padding, leaving the bounds about 75% of the shorter side.
     */
    private fun paddingCalc(paddingPercentage: Float): Int {
        val minDimension =
            layoutWidth.coerceAtMost(layoutHeight).toFloat()
        return ((minDimension - (minDimension * paddingPercentage)) / 2.0f).toInt()
    }

    /**
     * Returns without touching the camera when there is no location or no map. If neither flag is
     * set, only the marker and line are redrawn.
     */
    fun updateUI() {
        if (!refreshMapObjects()) return
        when {
            isShowCenter -> {
                showCenter()
            }

            isShowUserQibla -> {
                showUserQibla()
            }
        }
    }

    /**
     * The old marker and line are removed on every call. When no location is known, they are not
     * redrawn, so the map then shows only the Kaaba marker.
     */
    private fun refreshMapObjects(): Boolean {
        if (userMarker != null) userMarker!!.remove()
        if (polyline != null) polyline!!.remove()

        if (updateAndCheckUserLocation() && googleMap != null) {
            userMarker = googleMap!!.addMarker(
                MarkerOptions()
                    .position(userPosition)
                    .title(sharedValues!!.lastSubAdminArea)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_standing))
                    .anchor(.5f, .5f)
            )

            polyline = googleMap!!.addPolyline(
                PolylineOptions()
                    .add(userPosition, kaabaPosition)
                    .width(5f)
                    .geodesic(true)
                    .color(Color.GREEN)
            )

            return true
        }

        return false
    }

    /**
     * Updates userPosition as a side effect. Only exactly (0,0) counts as unknown; any other pair
     * is accepted.
     */
    private fun updateAndCheckUserLocation(): Boolean {
        userPosition =
            LatLng(sharedValues!!.lastLatitude, sharedValues!!.lastLongitude)

        return userPosition.latitude != 0.0 || userPosition.longitude != 0.0
    }

    /**
     * mapSelection must be 0 to 3, or indexing MAP_TYPE_ITEMS throws. The first block picks the
     * button icon, the selection is saved to SharedValues, and then the matching map type is
     * applied.
     */
    private fun setMapType(mapSelection: Int) {
        when (MAP_TYPE_ITEMS[mapSelection]) {
            MAP_TYPE_ITEMS[0] -> btMapSelect!!.setImageResource(R.drawable.ic_road_map)
            MAP_TYPE_ITEMS[1] -> btMapSelect!!.setImageResource(R.drawable.ic_satellite)
            MAP_TYPE_ITEMS[2] -> btMapSelect!!.setImageResource(R.drawable.ic_terrain)
            MAP_TYPE_ITEMS[3] -> btMapSelect!!.setImageResource(R.drawable.ic_hybrid)
        }
        sharedValues!!.setLastMapSelection(mapSelection)
        googleMap!!.mapType = when(mapSelection) {
            1 -> GoogleMap.MAP_TYPE_SATELLITE
            2 -> GoogleMap.MAP_TYPE_TERRAIN
            3 -> GoogleMap.MAP_TYPE_HYBRID
            else -> GoogleMap.MAP_TYPE_NORMAL
        }
    }

    /**
     * Returning true consumes the click for the Kaaba, so the default info window and recentring
     * are skipped in favour of showKaaba. Other markers return false and keep the default
     * behaviour.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker == kaabaMarker) {
            showKaaba()
            return true
        }
        return false
    }

    // Touchable wrapper for map interactions
    inner class TouchableWrapper(context: Context?) : FrameLayout(context!!) {
        /**
         * A plain finger-down pauses following temporarily and drops both camera modes, so the
         * periodic refresh stops moving the camera. A plain finger-up resumes following if it was
         * paused. Multi-pointer actions match neither case. The event is always passed on, so the
         * map still pans and zooms.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    disableUserHeading(true)
                    isShowCenter = false
                    isShowUserQibla = false
                }

                MotionEvent.ACTION_UP -> {
                    if (isFollowCompassTemporarilyDisabled) {
                        enableUserHeading()
                    }
                }
            }
            return super.dispatchTouchEvent(event)
        }
    }

    companion object {
        /**
         * The order must stay as it is: setMapType, and the dialog's mapType - 1 index, both rely
         * on these positions.
         */
        private val MAP_TYPE_ITEMS = arrayOf<CharSequence>(
            "Road Map",
            "Satellite",
            "Terrain",
            "Hybrid"
        )

        /**
         * Tilt rises with zoom in pieces that meet at 30° at zoom 10, 45° at 14 and 67.5° at 15.5.
         * For example, zoom 12 gives 30 + 2/4 × 15 = 37.5, and zoom 15 gives 45 + 1/1.5 × 22.5 =
         * 60.
         */
        fun getMaximumTilt(zoom: Float): Float {
            return when {
                zoom > 15.5f -> {
                    67.5f // 45f + 22.5f
                }
                zoom >= 14f -> {
                    45f + (zoom - 14f) / 1.5f * 22.5f
                }
                zoom >= 10f -> {
                    30f + (zoom - 10f) / 4f * 15f
                }
                else -> {
                    30f
                }
            }
        }
    }
}
