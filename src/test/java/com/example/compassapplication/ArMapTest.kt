/*
 * Drives MainActivity under Robolectric and checks the AR screen, compass sensors, OpenGL arrow
 * and map tab from outside: it grants permissions, registers shadow sensors, feeds sensor events
 * and GPS fixes, then reads text views, SharedValues, preferences and map state. Each test calls
 * start() first, because the other helpers reach the activity through ctl. The main looper is
 * advanced by hand, so every step that posts work is followed by idle(). Geocoder replies are set
 * with geocode() before locate(), since the fix is what the expected texts are derived from.
 */
package com.example.compassapplication

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.example.compassapplication.activities.ArView
import com.example.compassapplication.fragments.CompassFragment
import com.example.compassapplication.fragments.MapFragment
import com.example.compassapplication.helper.Formula
import com.example.compassapplication.helper.SharedValues
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import androidx.appcompat.app.AlertDialog as XDialog

@RunWith(RobolectricTestRunner::class)
class ArMapTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sm get() = app.getSystemService(SensorManager::class.java)
    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * A new SharedValues is constructed on every access rather than kept.
     */
    private val sv get() = SharedValues(app)
    private val kaaba = LatLng(21.422487, 39.826206)
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()

    /**
     * Runs the paused main looper's due tasks and moves its clock on by ms; 0 runs only what is
     * already due, while larger values let tasks posted with a delay run too.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Registers a shadow sensor of the type when the device has none, so later default-sensor
     * lookups by the app find it.
     */
    private fun sensor(type: Int) = sm.getDefaultSensor(type) ?: ShadowSensor.newInstance(type).also { shadowOf(sm).addSensor(it) }
    /**
     * Every event gets timestamp 1 and goes to all listeners registered with the shadow
     * SensorManager.
     */
    private fun send(type: Int, vararg v: Float) = shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor(type)).setValues(v).setTimestamp(1).build())

    /**
     * Permissions and sensors are set up before the activity is built, so they are already in
     * place while it is created.
     */
    private fun start(vararg perms: String) {
        shadowOf(app).grantPermissions(*perms)
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR).forEach { sensor(it) }
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun locate(lat: Double, lon: Double) {
        // Both timestamps are set to now, because a Location without time or elapsedRealtimeNanos
        // counts as incomplete.
        shadowOf(lm).simulateLocation(Location("gps").apply { latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        idle()
    }

    /**
     * Reads the private geocoder of the live ArView by reflection and fixes its reply to one
     * Berlin address with the given sub-area; it needs start() to have run first.
     */
    private fun geocode(sub: String) {
        val ar = a.supportFragmentManager.fragments.filterIsInstance<ArView>()[0]
        val g = ArView::class.java.getDeclaredField("geocoder").apply { isAccessible = true }.get(ar) as Geocoder
        shadowOf(g).setFromLocation(listOf(Address(Locale.ENGLISH).apply { locality = "Berlin"; subAdminArea = sub }))
    }

    /**
     * The four AR values in order: place, coordinates, bearing, distance.
     */
    private fun texts() = listOf(R.id.tvDetectedLocationValue, R.id.tvLocationDataValue, R.id.tvBearingInfoValue,
        R.id.tvDistanceInfoValue).map { a.findViewById<TextView>(it)!!.text.toString() }

    /**
     * The resource id a drawable was created from, used to tell which icon is showing.
     */
    private fun resId(d: Drawable) = shadowOf(d).createdFromResId
    private fun icon(m: MapFragment, id: Int) = resId(m.requireView().findViewById<ImageView>(id).drawable)
    /**
     * Looks up the id in the map fragment's view when one is given, else in the whole window, then
     * idles so posted work from the click runs.
     */
    private fun click(id: Int, map: MapFragment? = null) { (map?.requireView() ?: a.window.decorView).findViewById<View>(id).performClick(); idle() }
    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>";
     * position 1 is the map page.
     */
    private fun map() = a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.tab_viewpager}:1") as MapFragment
    private fun near(exp: Double, act: Double, tol: Double = 1e-3) = assertEquals(exp, act, tol)
    private fun near(exp: LatLng, act: LatLng, tol: Double = 1e-6) { near(exp.latitude, act.latitude, tol); near(exp.longitude, act.longitude, tol) }
    /**
     * Gravity lies along +z and the field is (x, 20, -40); for x = 20 the rotation matrix has R[1]
     * = -0.7071 and the azimuth is atan2(R[1], R[4]) = -π/4, while x = -20 gives +π/4.
     */
    private fun facing(x: Float) { send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f); send(Sensor.TYPE_MAGNETIC_FIELD, x, 20f, -40f) }

    /**
     * Polls up to 200 times, 25 ms apart, for progress updates that arrive late, then waits 200 ms
     * more so the final check also shows the bar stayed there along with the bad-accuracy text.
     */
    private fun bar(want: Int) {
        val done = { a.findViewById<ProgressBar>(R.id.pbAccuracy).progress == want }
        repeat(200) { if (!done()) { Thread.sleep(25); idle() } }
        Thread.sleep(200); idle()
        assertTrue(done() && a.findViewById<TextView>(R.id.tvAccuracyInfoValue).text == app.getString(R.string.accuracy_bad))
    }

    /**
     * Answers the last permission request the way the system does, through the activity-result key
     * used for permission requests; an empty results array also sends no names, as for an
     * interrupted request.
     */
    private fun deny(perm: String, results: IntArray = intArrayOf(PERMISSION_DENIED)) {
        val req = shadowOf(a).lastRequestedPermission
        // Exactly one permission, the expected one, must have been requested.
        assertEquals(listOf(perm), req.requestedPermissions.toList())
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, -1,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", if (results.isEmpty()) arrayOf() else req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
    }

    @Test
    fun arViewShowsPlaceBearingAndDistance() {
        start(ACCESS_FINE_LOCATION)
        geocode("Mitte")
        locate(52.52, 13.405)
        // Berlin to the Kaaba point gives a bearing of about 136.58° and 4,127.57 km, which is
        // 2,564.75 miles at 1.609344 km per mile; coordinates show seven decimals and the place
        // reads locality, sub-area.
        assertEquals(listOf("Berlin, Mitte", "Lat: 52.5200000  Lon: 13.4050000", "136.58° from north (to the east)",
            "4,127.57 km / 2,564.75 miles"), texts())
        val s = sv
        near(52.52, s.lastLatitude); near(13.405, s.lastLongitude); near(136.577, s.lastBearing.toDouble())
        near(4127573.0, s.lastDistance.toDouble(), 1.0)
        assertEquals("Mitte", s.lastSubAdminArea)
        // Compared with a field built for the same point at altitude 0 and the current time.
        assertEquals(GeomagneticField(52.52f, 13.405f, 0f, System.currentTimeMillis()).declination, s.geomagneticField!!.declination, 1e-3f)
    }

    @Test
    fun westBearingAndGeocoderFailure() {
        start(ACCESS_FINE_LOCATION)
        locate(-6.2, 106.8)
        val t = texts()
        // With no geocoder reply set, both parts of the place read Unknown.
        assertEquals("Unknown, Unknown", t[0])
        assertTrue(sv.lastBearing < 0)
        // West of north is stored as a negative bearing, and the text shows its magnitude with "to
        // the west".
        assertEquals(String.format(Locale.US, "%.2f° from north (to the west)", -sv.lastBearing), t[2])
    }

    @Test
    fun missingPermissionsAndNoProvider() {
        // GPS is switched off before start so that, once location is granted, a settings
        // resolution is asked for.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start()
        val sa = shadowOf(a)
        deny(ACCESS_FINE_LOCATION)
        // After the first denial the app's details settings screen has been opened.
        assertTrue(generateSequence { sa.nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        ctl.pause().resume(); idle()
        deny(ACCESS_FINE_LOCATION) // asked once more
        val asked = sa.lastRequestedPermission
        ctl.pause().resume(); idle()
        assertSame(asked, sa.lastRequestedPermission) // after the second denial it is not asked again

        // The AR button asks for the camera permission, which was never granted.
        click(R.id.ibAR)
        deny(CAMERA, intArrayOf()) // an interrupted request changes nothing
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        ctl.pause().resume(); idle() // AR goes off without the permission
        click(R.id.ibAR)
        deny(CAMERA)
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.title_camera_permission_denied), shadowOf(d).title)

        // With location now granted but GPS still off, resuming starts an intent-sender request;
        // cancelling it and resuming again must not start a new one.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        ctl.pause().resume(); idle()
        val resolution = sa.lastIntentSenderRequest
        assertNotNull(resolution)
        sa.internalCallDispatchActivityResult(null, resolution.requestCode, Activity.RESULT_CANCELED, null)
        ctl.pause().resume(); idle()
        assertSame(resolution, sa.lastIntentSenderRequest)
    }

    @Test
    fun sensorsGiveRotationOrientationAndAccuracy() {
        start()
        facing(20f)
        near(-Math.PI / 4, sv.orientation[0].toDouble())
        assertEquals(-0.7071f, sv.rotationMatrix[1], 1e-3f)
        // Accuracy is reported to every registered listener and stored as LAST_ACCURACY.
        shadowOf(sm).listeners.forEach { it.onAccuracyChanged(sensor(Sensor.TYPE_MAGNETIC_FIELD), 1) }
        assertEquals(1, app.getSharedPreferences("QiblaDirectionPreferences", 0).getInt("LAST_ACCURACY", -1))
        bar(60) // accuracy 1 of 3

        // COMPASS_METHOD 1 switches to the rotation-vector sensor on the next resume.
        app.getSharedPreferences("QiblaDirectionPreferences", 0).edit().putInt("COMPASS_METHOD", 1).commit()
        ctl.pause().resume(); idle()
        // The quaternion (0, 0, sin 45°, cos 45°) turns the device 90° about z, so the azimuth
        // becomes -π/2.
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0.7071068f, 0.7071068f)
        near(-Math.PI / 2, sv.orientation[0].toDouble())
    }

    @Test
    fun arButtonTogglesCameraPreview() {
        // Camera is granted up front, so the toggle works without a prompt.
        start(CAMERA)
        val wall = a.findViewById<View>(R.id.wallpaper)
        val button = a.findViewById<View>(R.id.ibAR)
        click(R.id.ibAR)
        assertEquals(View.INVISIBLE, wall.visibility)
        assertTrue(sv.isAROn)
        assertEquals(R.drawable.ic_ar_enabled, resId(button.background))
        click(R.id.ibAR)
        assertEquals(View.VISIBLE, wall.visibility)
        assertEquals(false, sv.isAROn)
        assertEquals(R.drawable.ic_ar_disabled, resId(button.background))
    }

    @Test
    fun arrowTurnsByBearingLessDeclination() {
        // The proxy records each GL10 call's name and arguments and returns null, standing in for
        // a real surface.
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, m, args ->
            calls += m.name to (args?.toList() ?: emptyList()); null } as GL10
        // Clears any stored field so nothing is drawn before a location fix arrives.
        sv.setGeomagneticField(null)
        start(ACCESS_FINE_LOCATION)
        val cf = a.supportFragmentManager.fragments.filterIsInstance<CompassFragment>()[0]
        cf.onSurfaceCreated(gl, object : EGLConfig() {})
        cf.onSurfaceChanged(gl, 1080, 1920)
        // For 1080 by 1920 the aspect ratio is 0.5625, which becomes the left and right planes,
        // with near 0.9 and far 10.
        assertTrue(calls.contains("glFrustumf" to listOf(-0.5625f, 0.5625f, -1f, 1f, 0.9f, 10f)))
        calls.clear()
        facing(20f)
        cf.onDrawFrame(gl)
        // Orientation alone, without a location, produces no GL calls at all.
        assertEquals(emptyList<Any>(), calls)

        locate(52.52, 13.405)
        cf.onDrawFrame(gl)
        val s = sv
        // Nine vertices are the three triangles of Arrow.
        assertTrue(calls.contains("glDrawArrays" to listOf(GL10.GL_TRIANGLES, 0, 9)))
        assertTrue(calls.contains("glMultMatrixf" to listOf(s.rotationMatrix, 0)))
        // The arrow is turned by the bearing less the magnetic declination, about -z.
        assertTrue(calls.contains("glRotatef" to listOf(s.lastBearing - s.geomagneticField!!.declination, 0f, 0f, -1f)))
    }

    @Test
    fun mapShowsKaabaUserAndLine() {
        start(ACCESS_FINE_LOCATION)
        val gm = map().googleMap!!
        // 4 is the hybrid map type, shown with the hybrid icon.
        assertEquals(4, gm.mapType)
        assertEquals(R.drawable.ic_hybrid, icon(map(), R.id.btMapSelect))
        geocode("Mitte")
        locate(52.52, 13.405)
        idle(5000)
        // Markers come in order Kaaba, then the user titled with the sub-area.
        val (k, u) = gm.markers
        near(kaaba, k.position)
        assertEquals("Mitte" to LatLng(52.52, 13.405), u.title to u.position)
        val line = gm.polylines.single()
        assertEquals(listOf(LatLng(52.52, 13.405), kaaba), line.points)
        assertEquals(true to Color.GREEN, line.isGeodesic to line.color)

        // A second fix moves the user marker and keeps one line, so earlier ones are replaced
        // rather than added.
        locate(48.85, 2.35)
        idle(5000)
        assertEquals(listOf(kaaba.latitude, 48.85), gm.markers.map { it.position.latitude })
        assertEquals(1, gm.polylines.size)
    }

    @Test
    fun mapButtons() {
        start(ACCESS_FINE_LOCATION)
        facing(20f)
        locate(52.52, 13.405)
        idle(5000)
        val m = map()
        val gm = m.googleMap!!
        click(R.id.btQibla, m)
        // Qibla view: zoom 21, the maximum tilt for that zoom, bearing toward the Kaaba, centred
        // on the user.
        assertEquals(listOf(21f, 67.5f, sv.lastBearing), gm.cameraPosition.let { listOf(it.zoom, it.tilt, it.bearing) })
        near(LatLng(52.52, 13.405), gm.cameraPosition.target)

        // In compass mode the camera follows the azimuth: -45° from facing(20f) shows as 315°.
        click(R.id.btCompass, m)
        idle(100)
        assertEquals(R.drawable.ic_compass_on, icon(m, R.id.btCompass))
        near(315.0, gm.cameraPosition.bearing.toDouble(), 0.1)
        val touch = { act: Int -> m.requireView().dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 5f, 5f, 0)); idle(100) }
        touch(MotionEvent.ACTION_DOWN)
        facing(-20f)
        touch(MotionEvent.ACTION_MOVE)
        // While a finger is down the bearing stays put even though the orientation changed.
        near(315.0, gm.cameraPosition.bearing.toDouble(), 0.1)
        touch(MotionEvent.ACTION_UP)
        // After the finger lifts, the camera follows the new azimuth again.
        near(Math.toDegrees(sv.orientation[0].toDouble()), gm.cameraPosition.bearing.toDouble(), 0.1)
        click(R.id.btCompass, m)
        assertEquals(R.drawable.ic_compass_off, icon(m, R.id.btCompass))

        click(R.id.btMapSelect, m)
        val d = ShadowDialog.getLatestDialog() as XDialog
        // The dialog marks the current hybrid choice at position 3; choosing position 1 gives
        // satellite, map type 2.
        assertEquals(3, d.listView.checkedItemPosition)
        d.listView.performItemClick(null, 1, 1); idle()
        assertEquals(2 to 1, gm.mapType to sv.lastMapSelection)
        assertEquals(R.drawable.ic_satellite, icon(m, R.id.btMapSelect))

        // Tapping the Kaaba marker centres on it at zoom 15.5.
        gm.performMarkerClick(gm.markers[0]); idle()
        assertEquals(kaaba to 15.5f, gm.cameraPosition.target to gm.cameraPosition.zoom)
        // Centring targets the great-circle midpoint between user and Kaaba, within 0.3 degrees.
        click(R.id.btCenter, m)
        val mid = Formula.midPoint(52.52, 13.405, kaaba.latitude, kaaba.longitude)
        near(LatLng(mid[0], mid[1]), gm.cameraPosition.target, 0.3)
    }

    /**
     * Without a fix only the Kaaba marker exists, compass mode cannot be turned on and centring
     * falls back to the Kaaba.
     */
    @Test
    fun mapWithoutLocationShowsKaaba() {
        start()
        val m = map()
        val gm = m.googleMap!!
        assertEquals(1, gm.markers.size)
        assertEquals(0, gm.polylines.size)
        click(R.id.btCompass, m)
        assertEquals(R.drawable.ic_compass_off, icon(m, R.id.btCompass))
        click(R.id.btCenter, m)
        assertEquals(kaaba to 15.5f, gm.cameraPosition.target to gm.cameraPosition.zoom)
    }

    @Test
    fun tiltAndMidPointRules() {
        // Tilt stays 30 up to zoom 10, rises 3.75° per level to 45 at 14, then 15° per level to
        // 67.5 at 15.5 and stays there; for example 14.75 gives 45 + 11.25 = 56.25.
        assertEquals(listOf(30f, 30f, 37.5f, 45f, 56.25f, 67.5f, 67.5f),
            listOf(5f, 10f, 12f, 14f, 14.75f, 15.5f, 21f).map { MapFragment.getMaximumTilt(it) })
        Formula.midPoint(0.0, 0.0, 60.0, 0.0).let { near(30.0, it[0]); near(0.0, it[1]) }
        // On a great circle the midpoint of two points on the 45° parallel lies poleward, at
        // 54.7356°.
        Formula.midPoint(45.0, 0.0, 45.0, 90.0).let { near(54.7356, it[0]); near(45.0, it[1]) }
    }
}
