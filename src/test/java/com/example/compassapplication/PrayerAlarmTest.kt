/*
 * Checks the prayer-time screen, its alarms, the time calculation and the alarm receiver under
 * Robolectric. Each test first seeds the LocationPref preferences (saved city, coordinates, zone
 * and calculation settings) or the shadow location service. It then launches PrayerTimingActivity
 * and reads the six time rows. Alarm buttons only mark rows, so the tests pause the activity
 * before reading the shadow AlarmManager, whose alarms are keyed by the ID extra of their
 * PendingIntent. Tests that change the default time zone rely on restore() after each test.
 */
package com.example.compassapplication

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.example.compassapplication.alarms.AlarmReceiver
import com.example.compassapplication.fragments.FragmentPrayerTimings
import com.example.compassapplication.helper.CalculatePrayerTimeHome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when JUnit builds the instance for each test, so restore() puts back the zone that
     * was in force before that test.
     */
    private val tz = TimeZone.getDefault()
    /**
     * rows, buttons and alarmIds share one index order: Fajr, sunrise, Zuhr, Asr, Maghrib, Isha.
     */
    private val rows = intArrayOf(R.id.txt_fajar_edit, R.id.txt_sunrise_edit, R.id.txt_zuhar_edit,
        R.id.txt_asar_edit, R.id.txt_maghrib_edit, R.id.txt_isha_edit)
    private val buttons = intArrayOf(R.id.btn_fajar, R.id.btn_sunrise, R.id.btn_zuhar,
        R.id.btn_asar, R.id.btn_maghrib, R.id.btn_isha)
    /**
     * The ID extra expected for each row at the same index, so sunrise is "6" and Isha is "5".
     */
    private val alarmIds = listOf("1", "6", "2", "3", "4", "5")
    private val am get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After fun restore() = TimeZone.setDefault(tz)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 250 times, sleeping 20 ms and running the main looper between checks, so it
     * waits about 5 s at most. It never fails by itself and leaves that to the assertions after
     * it.
     */
    private fun await(done: () -> Boolean) = repeat(250) { if (!done()) { Thread.sleep(20); idle() } }

    private fun prefs(vararg kv: Pair<String, Any>) = app.getSharedPreferences("LocationPref", 0).edit().apply {
        // Any value that is neither String nor Int is cast to Boolean. commit() writes
        // synchronously, so the activity sees the values when it starts.
        kv.forEach { (k, v) -> when (v) { is String -> putString(k, v); is Int -> putInt(k, v); else -> putBoolean(k, v as Boolean) } }
    }.commit()

    /**
     * The extra pairs come after the fixed ones, so a key repeated there wins.
     */
    private fun manual(lat: Double, lng: Double, zone: String, vararg kv: Pair<String, Any>) = prefs("IsValueSet" to true,
        "CityName" to "Here", "Latitude" to "$lat", "Longitude" to "$lng", "TimeZoneValue" to zone, *kv)

    private fun start(): ActivityController<PrayerTimingActivity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, PrayerTimingActivity::class.java.name)
        return Robolectric.buildActivity(PrayerTimingActivity::class.java, launch).setup().also { idle() }
    }

    private fun times(c: ActivityController<*>) = rows.map { c.get().findViewById<TextView>(it).text.toString() }

    private fun minutes(t: String): Int {
        val (h, m, ap) = t.split(":", " ")
        // h % 12 makes "12:00 am" 0 and "12:15 pm" 0 + 15 + 720 = 735, while "5:07 am" is 307. A
        // row showing "-----" does not split into three parts.
        return h.toInt() % 12 * 60 + m.toInt() + if (ap == "pm") 720 else 0
    }

    private fun tap(c: ActivityController<*>, i: Int) = c.get().findViewById<View>(buttons[i]).performClick().also { idle() }

    /**
     * Alarms that share an ID collapse to the last one.
     */
    private fun alarms() = am.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.getStringExtra("ID") }

    private fun assertShownForMakkah(c: ActivityController<*>) {
        val t = times(c)
        t.forEach { assertTrue(it, it.matches(Regex("\\d{1,2}:\\d\\d [ap]m"))) }
        val m = t.map(::minutes)
        assertEquals(m.sorted(), m)
        // Zuhr must fall between 725 and 757 minutes, that is 12:05 pm to 12:37 pm.
        assertTrue(t[2], m[2] in 725..757)
        // The date label begins with today's date in the default locale's format.
        assertTrue(c.get().findViewById<TextView>(R.id.tvdate).text.startsWith(DateFormat.getDateInstance().format(Date())))
    }

    @Test fun prayerTimesShowForSavedLocationAndZone() {
        manual(21.4225, 39.8262, "3.0", "calc_meth" to 4)
        val c = start()
        assertEquals("Here", c.get().findViewById<TextView>(R.id.tv_city).text.toString())
        assertShownForMakkah(c)
        val m = times(c).map(::minutes)
        // With these settings Isha comes 90 minutes after Maghrib.
        assertEquals(90, m[5] - m[4])
    }

    @Test fun gpsLocationUsesDeviceZoneElseSettingsAlert() {
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val c0 = start()
        // With GPS off, an alert dialog shows and the first row stays empty.
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
        assertEquals("", times(c0)[0])
        // No saved location is set here, so the device zone and the Makkah fix are what the screen
        // uses.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 21.4225; longitude = 39.8262 })
        val c = start()
        // The times may be filled only after later looper runs, so the check polls.
        await { times(c)[0].isNotEmpty() }
        assertShownForMakkah(c)
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.progressBar).visibility)
    }

    @Test fun alarmTogglesScheduleOnLeavingAndCancel() {
        manual(21.4225, 39.8262, "3.0")
        val c = start()
        tap(c, 0)
        assertEquals("Fajar Alarm On", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.clk_on, shadowOf(c.get().findViewById<ImageButton>(R.id.btn_fajar).drawable).createdFromResId)
        tap(c, 5)
        // The alarms appear in the AlarmManager only once the activity is paused.
        c.pause()
        val fajr = times(c)[0]
        val a = alarms()
        // The Fajr and Isha buttons, indexes 0 and 5, map to IDs "1" and "5".
        assertEquals(setOf("1", "5"), a.keys)
        val at = Calendar.getInstance().apply { timeInMillis = a.getValue("1").triggerAtMs }
        // The alarm fires at Fajr's shown clock time and within the coming 24 hours.
        assertEquals(minutes(fajr), at[Calendar.HOUR_OF_DAY] * 60 + at[Calendar.MINUTE])
        assertTrue(at.timeInMillis - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
        // Every scheduled alarm is an RTC_WAKEUP alarm repeating daily.
        a.values.forEach { assertEquals(AlarmManager.RTC_WAKEUP, it.getType()); assertEquals(AlarmManager.INTERVAL_DAY, it.intervalMs) }
        val sp = app.getSharedPreferences("LocationPref", 0)
        // Leaving the screen also saves the toggle and the shown time.
        assertTrue(sp.getBoolean("chk_fajar", false))
        assertEquals(fajr, sp.getString("timeFajar", null))
        // Resumed before the second tap so that the next pause writes the change.
        c.resume(); idle()
        tap(c, 0)
        assertEquals("Fajar Alarm Off", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.clk_off, shadowOf(c.get().findViewById<ImageButton>(R.id.btn_fajar).drawable).createdFromResId)
        c.pause()
        // Turning Fajr off cancels only its alarm.
        assertEquals(setOf("5"), alarms().keys)
        assertFalse(sp.getBoolean("chk_fajar", true))
    }

    @Test fun rowsWithoutTimeGetNoAlarm() {
        // At latitude 89.9, at least one row has no time and shows "-----".
        manual(89.9, 0.0, "0")
        val c = start()
        val t = times(c)
        assertTrue(t.toString(), "-----" in t)
        for (i in 0..5) tap(c, i)
        c.pause()
        // Tapping all six buttons still schedules alarms only for rows that show a time.
        assertEquals(alarmIds.filterIndexed { i, _ -> t[i] != "-----" }.toSet(), alarms().keys)
    }

    @Test fun setAlarmReadsTwelveHourTextAndPastTimesFireTomorrow() {
        manual(21.4225, 39.8262, "3.0")
        val f = start().get().supportFragmentManager.fragments[0] as FragmentPrayerTimings
        // Each pair is a 12-hour text and its minutes since midnight: 0, 735, 1439 and 307.
        for ((text, hm) in listOf("12:00 am" to 0, "12:15 pm" to 735, "11:59 pm" to 1439, "5:07 am" to 307)) {
            // The same slot 3 is set and then cancelled for each text, so single() sees exactly
            // one alarm.
            f.breakTimeSetAlarm(3, text, false)
            val at = Calendar.getInstance().apply { timeInMillis = am.scheduledAlarms.single().triggerAtMs }
            assertEquals(text, hm, at[Calendar.HOUR_OF_DAY] * 60 + at[Calendar.MINUTE])
            // A time already past today is set for tomorrow, so every alarm falls within the next
            // day.
            assertTrue(text, at.timeInMillis - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
            f.cancelAlarm(3)
        }
    }

    @Test fun timesFollowMethodJuristicAndDaylightSaving() {
        // by hand (Meeus solar position): Makkah 2024-03-20, London 2024-01-15 and (angle-based rule) 2024-06-21
        val cases = listOf(
            listOf(21.4225, 39.8262, "3", 4, 0, false, 0, 80) to "5:08 6:25 12:28 15:53 18:32 18:32 20:02",
            listOf(21.4225, 39.8262, "3", 4, 1, false, 0, 80) to "5:08 6:25 12:28 16:50 18:32 18:32 20:02",
            listOf(51.5074, -0.1278, "0", 3, 0, false, 0, 15) to "5:59 8:00 12:10 14:01 16:20 16:20 18:14",
            listOf(51.5074, -0.1278, "0", 2, 1, false, 0, 15) to "6:19 8:00 12:10 14:33 16:20 16:20 18:01",
            listOf(51.5074, -0.1278, "0", 2, 0, true, 0, 15) to "7:19 9:00 13:10 15:01 17:20 17:20 19:01",
            listOf(51.5074, -0.1278, "1", 3, 0, false, 3, 173) to "2:31 4:43 13:02 17:25 21:22 21:22 23:27")
        // Each case is latitude, longitude, zone, calc_meth, juristic_no, day_light_saving,
        // adjustment and day of 2024, with seven expected 24-hour times. Cases one and two differ
        // only in juristic_no, and so only in the fourth time. Case five is case four an hour
        // later in every time except the fourth, which follows juristic 0 as in case three.
        for ((p, want) in cases) {
            val (lat, lng) = p.take(2).map { it as Double }
            manual(lat, lng, p[2] as String, "calc_meth" to p[3], "juristic_no" to p[4], "day_light_saving" to p[5], "adjustment" to p[6])
            // 2024 is a leap year, so day 80 is 20 March, day 15 is 15 January and day 173 is 21
            // June.
            val date = Calendar.getInstance().apply { set(2024, 0, 1); set(Calendar.DAY_OF_YEAR, p[7] as Int) }
            val got = CalculatePrayerTimeHome(app).NamazTimings(date, lat, lng, false).drop(1).map(::minutes)
            val exp = want.split(" ").map { val (h, m) = it.split(":"); h.toInt() * 60 + m.toInt() }
            // Each time may be off by up to 2 minutes; zip stops at the shorter list.
            got.zip(exp).forEach { (g, e) -> assertTrue("$p $got $exp", Math.abs(g - e) <= 2) }
        }
        // With the device's zone, a date on the other side of a daylight-saving change from today
        // takes that date's offset: London Zuhr 12:10 on 15 January, 13:02 (BST) on 21 June.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        // True when today is outside daylight time, so the date chosen, 21 June, lies across the
        // change; otherwise 15 January is used.
        val summer = !TimeZone.getDefault().inDaylightTime(Date())
        val date = Calendar.getInstance().apply { set(2024, 0, 1); set(Calendar.DAY_OF_YEAR, if (summer) 173 else 15) }
        // Index 3 of the full list is the third time after drop(1), Zuhr.
        val zuhr = minutes(CalculatePrayerTimeHome(app).NamazTimings(date, 51.5074, -0.1278, true)[3])
        // 782 minutes is 13:02 and 730 is 12:10.
        assertTrue("$zuhr", Math.abs(zuhr - if (summer) 782 else 730) <= 2)
    }

    @Test fun alarmBroadcastPostsNotificationAndPlaysTone() {
        manual(21.4225, 39.8262, "3.0")
        media()
        val c = start()
        // Maghrib's button, index 4, schedules ID "4".
        tap(c, 4)
        c.pause()
        // Cleared so that the checks below see the player created by this broadcast.
        AlarmReceiver.mediaPlayer = null
        // fireAlarm sends the alarm's PendingIntent as a due alarm would.
        am.fireAlarm(alarms().getValue("4")); idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Maghrib Prayer Time", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.noti_msg), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("10001", n.channelId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("10001")
        assertEquals("android.resource://${app.packageName}/raw/azan_1", channel.sound.toString()) // the tone's name
        assertEquals(SplashActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertTrue(AlarmReceiver.mediaPlayer!!.isPlaying)
        // With the seeded preferences, the receiver plays azan_2.
        assertEquals(raw(2), shadowOf(AlarmReceiver.mediaPlayer).sourceResId)
    }

    /**
     * Returns 0 when no raw resource has that name.
     */
    private fun raw(n: Int) = app.resources.getIdentifier("azan_$n", "raw", app.packageName)

    /**
     * Gives the shadow player a 1000 ms length for each of azan_2 to azan_4.
     */
    private fun media() = (2..4).forEach {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${raw(it)}"), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    @Test fun toneFollowsSettingsAndIdNamesPrayer() {
        media()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        for ((tone, id, title, azan) in listOf(listOf(0, "6", "Sunrise Time", null), listOf(2, "1", "Fajar Prayer Time", 3), listOf(3, "5", "Isha Prayer Time", 4))) {
            // Silent mode is on only for tone 0.
            prefs("chkTone" to tone as Int, "chkSilent" to (tone == 0))
            AlarmReceiver.mediaPlayer = null
            app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("ID", id as String)); idle()
            // The notification id is the numeric ID, and its title names that ID's prayer.
            assertEquals(title, nm.getNotification(id.toInt()).extras.getString(Notification.EXTRA_TITLE))
            // Tone 0 creates no player, while tones 2 and 3 play azan_3 and azan_4.
            if (azan == null) assertNull(AlarmReceiver.mediaPlayer)
            else assertEquals(raw(azan as Int), shadowOf(AlarmReceiver.mediaPlayer).sourceResId)
        }
    }
}
