/*
 * Runs QiblaCompassActivity under Robolectric with a shadow location service, a shadow sensor
 * manager and, in one test, a fixed geocoder. The location comes either from a saved city in
 * LocationPref or from the last GPS fix, and the tests read back the city, bearing and distance
 * texts. Sensor readings fed through the shadow sensor manager drive rotate animations, whose
 * target angles are read back by reflection. setUp clears registered sensors and makes AsyncTasks
 * run at once on the calling thread, so their results are in place after start() idles.
 */
package com.example.compassapplication

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.FullScreenContentCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

/**
 * Every coordinate resolves to a single UK address whose locality is London.
 */
@Implements(Geocoder::class)
class LondonGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = listOf(Address(Locale.UK).apply { locality = "London" })
}

@RunWith(RobolectricTestRunner::class)
class QiblaCompassTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Before fun setUp() {
        // Otherwise, sensors added by an earlier test stay registered.
        ShadowSensorManager.reset()
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start(): QiblaCompassActivity {
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, QiblaCompassActivity::class.java.name)
        return Robolectric.buildActivity(QiblaCompassActivity::class.java, i).setup().get().also { idle() }
    }
    private fun gpsAt(lat: Double, lng: Double) =
        shadowOf(lm).setLastKnownLocation("gps", Location("gps").apply { latitude = lat; longitude = lng })
    /**
     * Registers one sensor per type; a type left out is missing to the activity.
     */
    private fun sensors(vararg types: Int) = types.forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
    private fun feed(vararg v: Float) {
        for ((t, k) in listOf(Sensor.TYPE_ACCELEROMETER to 0, Sensor.TYPE_MAGNETIC_FIELD to 3))
            // Six values: the first three go to the accelerometer event and the last three to the
            // magnetic-field event, and both are sent before the looper runs.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(t)).setValues(v.copyOfRange(k, k + 3)).build())
        idle()
    }
    private fun QiblaCompassActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The target angle of the view's current RotateAnimation, read from its private field. A view
     * without such an animation fails the cast.
     */
    private fun QiblaCompassActivity.turn(id: Int) = ReflectionHelpers.getField<Float>(findViewById<View>(id).animation as RotateAnimation, "mToDegrees")
    private fun QiblaCompassActivity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun res(name: String) = app.resources.getIdentifier(name, "drawable", app.packageName)

    private fun manual(city: String, lat: String, lng: String) = app.getSharedPreferences("LocationPref", 0).edit()
        .putBoolean("IsValueSet", true).putString("CityName", city).putString("Latitude", lat).putString("Longitude", lng).commit()

    @Test @Config(shadows = [LondonGeocoder::class])
    fun compassShowsQiblaFromGpsTurnsWithSensorsAndBackShowsAd() {
        gpsAt(51.5074, -0.1278)
        sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val a = start()
        assertEquals("London", a.text(R.id.tv_city))
        // The bearing from London; the distance text below is in kilometres with two decimals.
        assertEquals("118.98°", a.text(R.id.tv_Degree))
        assertEquals("Distance from Qibla: 4790.54 KM", a.text(R.id.tv_Distance))
        feed(0f, 0f, 9.81f, -30f, 0f, -40f) // flat, facing east
        assertEquals(-118.98f, a.turn(R.id.imageViewCompass), 0.01f)
        // 28.98 is the 118.98 bearing less the 90-degree eastward heading.
        assertEquals(28.98f, a.turn(R.id.image_layout), 0.01f)
        assertEquals(res("dial_pin_1_l"), a.image(R.id.imageViewPointer))
        var shown = false
        // The callback records that pressing back showed the ad, after which the activity
        // finishes.
        a.qiblaInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { shown = true }
        }
        a.onBackPressed()
        assertTrue(shown && a.isFinishing)
    }

    @Test fun gpsBranches() {
        // With the provider on and no fix, the location is 0,0: a toast asks for the permission
        // and no dialog shows.
        start() // provider on, no fix: 0,0
        assertTrue(ShadowToast.showedToast("Turn On Location Permission from Application Manager"))
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        gpsAt(21.425, 39.826)
        // A fix at these coordinates shows the near_qibla text in place of a distance.
        assertEquals(app.getString(R.string.near_qibla), start().text(R.id.tv_Distance))
        shadowOf(lm).setProviderEnabled("gps", false)
        sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val a = start()
        // With the provider off, a settings alert shows and the bearing text stays as dashes.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        feed(0f, 0f, 9.81f, -30f, 0f, -40f)
        assertEquals("--------", a.text(R.id.tv_Degree))
        // The compass still turns with the sensors: −90 for the eastward reading.
        assertEquals(-90f, a.turn(R.id.imageViewCompass), 0.01f)
    }

    @Test fun savedManualLocationIsUsedInsteadOfGpsAndReloadedOnResume() {
        gpsAt(51.5074, -0.1278)
        manual("Paris", "48.8566", "2.3522")
        // Built without an Intent, and the saved Paris location wins over the London fix.
        val c = Robolectric.buildActivity(QiblaCompassActivity::class.java).setup()
        idle()
        assertEquals("Paris", c.get().text(R.id.tv_city))
        assertEquals("119.16°", c.get().text(R.id.tv_Degree))
        manual("Makkah", "21.425", "39.826")
        // Pausing and resuming reloads the saved location written in between.
        c.pause().resume()
        idle()
        assertEquals("Makkah", c.get().text(R.id.tv_city))
        assertEquals(app.getString(R.string.near_qibla), c.get().text(R.id.tv_Distance))
    }

    @Test fun missingSensorShowsToastAndBlankPin() {
        manual("Paris", "48.8566", "2.3522")
        for ((types, msg) in listOf(intArrayOf() to R.string.toast_no_sensor,
                intArrayOf(Sensor.TYPE_ACCELEROMETER) to R.string.toast_no_magnetometer,
                intArrayOf(Sensor.TYPE_MAGNETIC_FIELD) to R.string.toast_no_accelerometer)) {
            // Each round starts with no sensors, so only the listed types exist.
            ShadowSensorManager.reset()
            sensors(*types)
            val a = start()
            assertTrue(ShadowToast.showedToast(app.getString(msg)))
            // Each missing-sensor case shows its own toast and the blank pin image.
            assertEquals(res("blank_pin"), a.image(R.id.imageViewPointer))
        }
    }

    @Test fun dialTapCyclesFramePicksAndChoiceIsRestored() {
        manual("Paris", "48.8566", "2.3522")
        sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        app.getSharedPreferences("DialPref", 0).edit().putInt("dial_value", 4).commit()
        val a = start()
        // Dial n and pin n are checked together.
        fun shows(n: Int) {
            assertEquals(res("dial_${n}_l"), a.image(R.id.imageViewCompass))
            assertEquals(res("dial_pin_${n}_l"), a.image(R.id.imageViewPointer))
        }
        shows(4)
        val dial = a.findViewById<View>(R.id.imageViewCompass)
        // Taps step the dial through 4 and 5, then back to 1.
        dial.performClick(); shows(5)
        dial.performClick(); shows(1)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_frame1).visibility)
        // Picking frame 3 shows its label and hides frame 1's label.
        a.findViewById<View>(R.id.frame_3_layout).performClick(); shows(3)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_frame3).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_frame1).visibility)
        // A new activity reads the saved choice, 3.
        assertEquals(res("dial_3_l"), start().image(R.id.imageViewCompass))
    }
}
