/*
 * Shows the day's prayer times for one location and lets the user switch a daily alarm on or off
 * for each of six times. onCreateView calls init to bind views and load saved alarm flags, then
 * gets coordinates either from the manual location in LocationPref or from GPSTracker via
 * AsyncTaskRunner. It passes them to CalculatePrayerTimeHome in setTimings. Taps in onClick only
 * flip the chk* flags and button images. onPause then calls setAlarm, which compares those flags
 * with the chkSaved* copies and schedules or cancels repeating AlarmManager broadcasts to
 * AlarmReceiver, persisting each change through LocationPref.
 */
package com.example.compassapplication.fragments

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.example.compassapplication.R
import com.example.compassapplication.activities.AppController
import com.example.compassapplication.alarms.AlarmReceiver
import com.example.compassapplication.helper.CalculatePrayerTimeHome
import com.example.compassapplication.helper.GPSTracker
import com.example.compassapplication.preferences.LocationPref

import java.io.IOException
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * The fragment is its own click listener for the six alarm buttons, and onClick tells them apart
 * by each view's tag.
 */
class FragmentPrayerTimings : Fragment(), View.OnClickListener {
    private var rootView: View? = null
    private var cityName: String? = null
    /**
     * Coordinates come from the manual location, from GPS in currentLocation, or from
     * onActivityResult, and setTimings reads them.
     */
    var latitude = 0.0
    var longitude = 0.0
    private var countryName: String? = null
    private var timeZone: String? = null
    /**
     * The times list returned by CalculatePrayerTimeHome; setTimings reads only indices 1, 2, 3,
     * 4, 6 and 7 from it.
     */
    private var dataArray = ArrayList<String>()
    private var tvCity: TextView? = null
    private var tvFajar: TextView? = null
    private var tvSunrise: TextView? = null
    private var tvZuhur: TextView? = null
    private var tvAsar: TextView? = null
    private var tvMaghrib: TextView? = null
    private var tvIsha: TextView? = null
    private var tvChangeLoc: ImageView? = null
    private var tvdate: TextView? = null
    private var btnFajar: ImageButton? = null
    private var btnZuhar: ImageButton? = null
    private var btnAsar: ImageButton? = null
    private var btnMaghrib: ImageButton? = null
    private var btnIsha: ImageButton? = null
    /**
     * This button and progressBar are made visible together while the GPS lookup runs and hidden
     * again once timings are set.
     */
    var btnTransprnt: Button? = null
    private var btnSunrise: ImageButton? = null
    private var chkIsha = false
    private var chkMaghrib = false
    private var chkAsar = false
    private var chkZuhar = false
    private var chkFajar = false
    private var chkSunrise = false
    /**
     * Written by currentLocation on the background thread and read by
     * AsyncTaskRunner.onPostExecute to pick between showing timings and the settings alert.
     */
    var isGps = false
    var progressBar: ProgressBar? = null
    private var animation: Animation? = null
    private var isAutoLocation: Boolean? = null
    private var mCalculatePrayerTime: CalculatePrayerTimeHome? = null
    private var mCalender: Calendar? = null
    private var mController: AppController? = null
    /**
     * The chkSaved* flags hold the alarm state loaded from prefs in init and last applied by
     * setAlarm. setAlarm compares them with the chk* flags so that only prayers whose toggle
     * changed are rescheduled or cancelled.
     */
    private var chkSavedFajar = false
    private var chkSavedZuhar = false
    private var chkSavedAsar = false
    private var chkSavedMaghrib = false
    private var chkSavedIsha = false
    private var chkSavedSunrise = false
    /**
     * Alarm flags keyed by names such as "chk_fajar"; init unwraps every key with !!, so each of
     * the six keys must be present.
     */
    private var namazTimings: HashMap<String, Boolean>? = null

    /**
     * False until the first onResume, so the first resume does not repeat the location load
     * onCreateView has just done.
     */
    private var onResume = false
    private var prefs: LocationPref? = null
    var gps: GPSTracker? = null
    /**
     * init must run right after inflation because it looks up every view on rootView; the location
     * source is chosen afterwards from the isAutoLocation value that init sets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_prayer_timings, container, false)
        init()
        // Manual mode reads the stored map; a missing or non-numeric Latitude or Longitude entry
        // throws here.
        if (!isAutoLocation!!) {
            val location = prefs!!.location
            cityName = location!!["CityName"]
            latitude = location["Latitude"]!!.toDouble()
            longitude = location["Longitude"]!!.toDouble()
            countryName = location["Country_Name"]
            timeZone = location["TimeZoneValue"]
            setTimings()
        } else {
            // GPS mode runs the lookup on AsyncTaskRunner, and setTimings is only called from its
            // onPostExecute once a fix is found.
            gps = activity?.let { GPSTracker(it) }
            val runner = AsyncTaskRunner()
            runner.execute("")
        }
        tvdate = rootView!!.findViewById<TextView>(R.id.tvdate)
        // Formatted once with the default locale's date-time style, so the label shows the moment
        // the view was created.
        val date = DateFormat.getDateTimeInstance().format(Date())
        tvdate!!.text = date
        return rootView
    }

    /**
     * Binds and styles the views, then loads the alarm state, so that chk* and chkSaved* start
     * equal and setAlarm finds nothing to change until the user taps a button.
     */
    private fun init() {
        animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        prefs = activity?.let { LocationPref(it) }
        // Automatic location is the inverse of the stored manual-location flag.
        isAutoLocation = !prefs!!.manualLocation
        mCalculatePrayerTime = activity?.let { CalculatePrayerTimeHome(it) }
        progressBar = rootView!!.findViewById<ProgressBar>(R.id.progressBar)
        btnTransprnt = rootView!!.findViewById<Button>(R.id.btn_transparent)
        mController = AppController()
        btnFajar = rootView!!.findViewById<ImageButton>(R.id.btn_fajar)
        btnSunrise = rootView!!.findViewById<ImageButton>(R.id.btn_sunrise)
        btnZuhar = rootView!!.findViewById<ImageButton>(R.id.btn_zuhar)
        btnAsar = rootView!!.findViewById<ImageButton>(R.id.btn_asar)
        btnMaghrib = rootView!!.findViewById<ImageButton>(R.id.btn_maghrib)
        btnIsha = rootView!!.findViewById<ImageButton>(R.id.btn_isha)
        tvChangeLoc = rootView!!.findViewById<ImageView>(R.id.change_location)
        tvCity = rootView!!.findViewById<TextView>(R.id.tv_city)
        tvFajar = rootView!!.findViewById<TextView>(R.id.txt_fajar_edit)
        tvSunrise = rootView!!.findViewById<TextView>(R.id.txt_sunrise_edit)
        tvZuhur = rootView!!.findViewById<TextView>(R.id.txt_zuhar_edit)
        tvAsar = rootView!!.findViewById<TextView>(R.id.txt_asar_edit)
        tvMaghrib = rootView!!.findViewById<TextView>(R.id.txt_maghrib_edit)
        tvIsha = rootView!!.findViewById<TextView>(R.id.txt_isha_edit)
        tvCity!!.text = "--------"
        tvCity!!.typeface = mController!!.headingFont
        tvFajar!!.typeface = mController!!.headingFont
        tvZuhur!!.typeface = mController!!.headingFont
        tvSunrise!!.typeface = mController!!.headingFont
        tvAsar!!.typeface = mController!!.headingFont
        tvMaghrib!!.typeface = mController!!.headingFont
        tvIsha!!.typeface = mController!!.headingFont
        tvCity!!.startAnimation(animation)
        tvFajar!!.startAnimation(animation)
        tvSunrise!!.startAnimation(animation)
        tvZuhur!!.startAnimation(animation)
        tvAsar!!.startAnimation(animation)
        tvMaghrib!!.startAnimation(animation)
        tvIsha!!.startAnimation(animation)
        // The six label views are looked up only to set their font and animation; no field keeps
        // them.
        val tvSalah: Array<TextView?> = arrayOfNulls(6)
        tvSalah[0] = rootView!!.findViewById<TextView>(R.id.tvSalah1)
        tvSalah[1] = rootView!!.findViewById<TextView>(R.id.tvSalah2)
        tvSalah[2] = rootView!!.findViewById<TextView>(R.id.tvSalah3)
        tvSalah[3] = rootView!!.findViewById<TextView>(R.id.tvSalah4)
        tvSalah[4] = rootView!!.findViewById<TextView>(R.id.tvSalah5)
        tvSalah[5] = rootView!!.findViewById<TextView>(R.id.tvSalah6)
        tvSalah[0]!!.typeface = mController!!.headingFont
        tvSalah[1]!!.typeface = mController!!.headingFont
        tvSalah[2]!!.typeface = mController!!.headingFont
        tvSalah[3]!!.typeface = mController!!.headingFont
        tvSalah[4]!!.typeface = mController!!.headingFont
        tvSalah[5]!!.typeface = mController!!.headingFont
        tvSalah[0]!!.startAnimation(animation)
        tvSalah[1]!!.startAnimation(animation)
        tvSalah[2]!!.startAnimation(animation)
        tvSalah[3]!!.startAnimation(animation)
        tvSalah[4]!!.startAnimation(animation)
        tvSalah[5]!!.startAnimation(animation)
        // Each prayer's flag goes into both the live chk* field and its chkSaved* copy.
        namazTimings = prefs!!.namazAlarms
        chkSavedFajar = namazTimings!!["chk_fajar"]!!
        chkFajar = chkSavedFajar
        chkSavedSunrise = namazTimings!!["chk_sunrise"]!!
        chkSunrise = chkSavedSunrise
        chkSavedZuhar = namazTimings!!["chk_zuhur"]!!
        chkZuhar = chkSavedZuhar
        chkSavedAsar = namazTimings!!["chk_asr"]!!
        chkAsar = chkSavedAsar
        chkSavedMaghrib = namazTimings!!["chk_maghrib"]!!
        chkMaghrib = chkSavedMaghrib
        chkSavedIsha = namazTimings!!["chk_isha"]!!
        chkIsha = chkSavedIsha
        // Applied after the flags load, so buttons for saved alarms show the on image from the
        // start.
        setAlarmImages()
        btnFajar!!.setOnClickListener(this)
        btnSunrise!!.setOnClickListener(this)
        btnZuhar!!.setOnClickListener(this)
        btnAsar!!.setOnClickListener(this)
        btnMaghrib!!.setOnClickListener(this)
        btnIsha!!.setOnClickListener(this)
    }

    /**
     * Only sets the on image for enabled flags; disabled buttons keep whatever image they already
     * have, and onClick sets the off image itself.
     */
    private fun setAlarmImages() {
        if (chkFajar) {
            btnFajar!!.setImageResource(R.drawable.clk_on)
        }
        if (chkSunrise) {
            btnSunrise!!.setImageResource(R.drawable.clk_on)
        }
        if (chkZuhar) {
            btnZuhar!!.setImageResource(R.drawable.clk_on)
        }
        if (chkAsar) {
            btnAsar!!.setImageResource(R.drawable.clk_on)
        }
        if (chkMaghrib) {
            btnMaghrib!!.setImageResource(R.drawable.clk_on)
        }
        if (chkIsha) {
            btnIsha!!.setImageResource(R.drawable.clk_on)
        }
    }

    /**
     * Recalculates times for the current date at the stored latitude and longitude and fills the
     * city and six time views.
     */
    fun setTimings() {
        val date = Date()
        mCalender = Calendar.getInstance()
        mCalender!!.time = date
        // The result is indexed directly below, so the list must hold at least eight entries.
        dataArray = mCalculatePrayerTime!!.NamazTimings(mCalender, latitude, longitude, isAutoLocation!!)
        tvCity!!.text = cityName
        // Resets an "isChecked" flag in a private shared preferences file on every recalculation;
        // when the fragment has no context, the write is skipped.
        val sp = if (context == null) null else context!!.getSharedPreferences("com.example.jordan", Context.MODE_PRIVATE)
        val edit = sp?.edit()
        edit?.putBoolean("isChecked", false)?.apply()
        // The text written here is what setAlarm and breakTimeSetAlarm later parse, so its format
        // must stay "h:mm am/pm".
        tvFajar!!.text = dataArray[1]
        tvSunrise!!.text = dataArray[2]
        tvZuhur!!.text = dataArray[3]
        tvAsar!!.text = dataArray[4]
        tvMaghrib!!.text = dataArray[6]
        tvIsha!!.text = dataArray[7]
    }

    /**
     * A Unit property whose getter does the work: each read queries GPSTracker and
     * reverse-geocodes. It is read from doInBackground, so the blocking Geocoder call runs off the
     * main thread.
     */
    val currentLocation: Unit
        get() {
            // check if gps is enabled or not and then get the location
            if (gps!!.canGetLocation()) {
                isGps = true
                latitude = gps!!.latitude
                longitude = gps!!.longitude
                try {
                    val geocoder = Geocoder(activity, Locale.getDefault())
                    // Asks for at most one address. On an IOException, cityName keeps its previous
                    // value, but the new coordinates are still kept.
                    val addresses = geocoder.getFromLocation(latitude, longitude, 1)
                    if (addresses!!.size > 0) {
                        val address = addresses[0]
                        cityName = address.locality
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

    /**
     * Shows a centred short toast and cancels it early on the calling thread's Handler; onClick
     * passes 400 ms, so the toast disappears after about 0.4 s.
     */
    private fun showShortToast(message: String, millisTime: Int) {
        val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
        val runnable = Runnable { toast.cancel() }
        Handler().postDelayed(runnable, millisTime.toLong())
    }

    /**
     * Later resumes, for example after returning from another screen, reload LocationPref and
     * recompute, so a location changed elsewhere is picked up.
     */
    override fun onResume() {
        super.onResume()
        // isAutoLocation is not refreshed here, so setTimings still receives the mode read in init
        // even if this branch uses the other source.
        if (onResume) {
            prefs = activity?.let { LocationPref(it) }
            if (prefs!!.manualLocation) {
                val location = prefs!!.location
                cityName = location!!["CityName"]
                latitude = location["Latitude"]!!.toDouble()
                longitude = location["Longitude"]!!.toDouble()
                countryName = location["Country_Name"]
                timeZone = location["TimeZoneValue"]
                setTimings()
            } else {
                gps = activity?.let { GPSTracker(it) }
                val runner = AsyncTaskRunner()
                runner.execute("")
            }
        }
        // Set after the check, so only the very first resume is skipped.
        onResume = true
    }

    /**
     * Alarms are applied only when the fragment pauses, so taps in onClick take effect when the
     * user leaves the screen.
     */
    override fun onPause() {
        super.onPause()
        setAlarm()
    }

    /**
     * For each prayer whose toggle differs from its saved state, this either cancels and
     * re-creates the daily alarm from the shown time or cancels it, and stores the new state with
     * LocationPref.
     */
    fun setAlarm() {
        // A prayer is skipped while its time text is empty or contains a dash run. Its chkSaved*
        // copy is then left unchanged, so the change stays pending until a later pause finds a
        // real time.
        if (tvFajar!!.text.toString().length > 0 && !tvFajar!!.text.toString().contains("-----")) {
            // The alarm request codes are 1 Fajar, 6 Sunrise, 2 Zuhar, 3 Asar, 4 Maghrib and 5
            // Isha, which differ from the onClick tag numbers.
            if (chkSavedFajar != chkFajar) {
                chkSavedFajar = chkFajar
                if (chkFajar) {
                    cancelAlarm(1)
                    breakTimeSetAlarm(1, tvFajar!!.text.toString(), true)
                    prefs!!.saveAlarm("chk_fajar", true, "timeFajar", tvFajar!!.text.toString())
                } else {
                    prefs!!.saveAlarm("chk_fajar", false, "timeFajar", "")
                    cancelAlarm(1)
                }
            }
        }
        if (tvSunrise!!.text.toString().length > 0 && !tvSunrise!!.text.toString().contains("-----")) {
            if (chkSavedSunrise != chkSunrise) {
                chkSavedSunrise = chkSunrise
                if (chkSunrise) {
                    cancelAlarm(6)
                    breakTimeSetAlarm(6, tvSunrise!!.text.toString(), true)
                    prefs!!.saveAlarm("chk_sunrise", true, "timeSunrise", tvSunrise!!.text.toString())
                } else {
                    prefs!!.saveAlarm("chk_sunrise", false, "timeSunrise", "")
                    cancelAlarm(6)
                }
            }
        }
        if (tvZuhur!!.text.toString().length > 0 && !tvZuhur!!.text.toString().contains("-----")) {
            if (chkSavedZuhar != chkZuhar) {
                chkSavedZuhar = chkZuhar
                if (chkZuhar) {
                    cancelAlarm(2)
                    breakTimeSetAlarm(2, tvZuhur!!.text.toString(), false)
                    prefs!!.saveAlarm("chk_zuhur", true, "timeZuhar", tvZuhur!!.text.toString())
                } else {
                    prefs!!.saveAlarm("chk_zuhur", false, "timeZuhar", "")
                    cancelAlarm(2)
                }
            }
        }
        if (tvAsar!!.text.toString().length > 0 && !tvAsar!!.text.toString().contains("-----")) {
            if (chkSavedAsar != chkAsar) {
                chkSavedAsar = chkAsar
                if (chkAsar) {
                    cancelAlarm(3)
                    breakTimeSetAlarm(3, tvAsar!!.text.toString(), false)
                    prefs!!.saveAlarm("chk_asr", true, "timeAsar", tvAsar!!.text.toString())
                } else {
                    prefs!!.saveAlarm("chk_asr", false, "timeAsar", "")
                    cancelAlarm(3)
                }
            }
        }
        if (tvMaghrib!!.text.toString().length > 0 && !tvMaghrib!!.text.toString().contains("-----")) {
            if (chkSavedMaghrib != chkMaghrib) {
                chkSavedMaghrib = chkMaghrib
                if (chkMaghrib) {
                    cancelAlarm(4)
                    breakTimeSetAlarm(4, tvMaghrib!!.text.toString(), false)
                    prefs!!.saveAlarm("chk_maghrib", true, "timeMaghrib", tvMaghrib!!.text.toString())
                } else {
                    prefs!!.saveAlarm("chk_maghrib", false, "timeMaghrib", "")
                    cancelAlarm(4)
                }
            }
        }
        if (tvIsha!!.text.toString().length > 0 && !tvIsha!!.text.toString().contains("-----")) {
            if (chkSavedIsha != chkIsha) {
                chkSavedIsha = chkIsha
                if (chkIsha) {
                    cancelAlarm(5)
                    breakTimeSetAlarm(5, tvIsha!!.text.toString(), false)
                    prefs!!.saveAlarm("chk_isha", true, "timeIsha", tvIsha!!.text.toString())
                } else {
                    prefs!!.saveAlarm("chk_isha", false, "timeIsha", "")
                    cancelAlarm(5)
                }
            }
        }
    }

    /**
     * Parses a shown time and schedules its repeating alarm. The third argument shadows the field
     * of the same name; setAlarm passes true for Fajar and Sunrise and false for the rest, and it
     * reaches AlarmReceiver as the CHKFAJAR extra.
     */
    fun breakTimeSetAlarm(pos: Int, reqTime: String, chkFajar: Boolean) {
        // Splitting on both separators turns "5:07 am" into ["5", "07", "am"], giving hour 5,
        // minute 7 and "am". Text with fewer than three parts throws an IndexOutOfBoundsException,
        // and non-numeric parts throw a NumberFormatException.
        val parts = reqTime.split(":", " ").toTypedArray()
        val hourPart = parts[0]
        val minutePart = parts[1]
        val amPmPart = parts[2]
        Log.v("Alarm Time $pos", "$hourPart:$minutePart $amPmPart")
        val hour = hourPart.trim { it <= ' ' }.toInt()
        val minute = minutePart.trim { it <= ' ' }.toInt()
        setAlarmEveryDay(setAlarmTime(hour, minute, amPmPart), pos, chkFajar)
    }

    /**
     * Builds today's date at the given 12-hour time with seconds and milliseconds cleared, and
     * moves it to the next day if that moment is already past.
     */
    private fun setAlarmTime(hour: Int, min: Int, am_pm: String): Calendar {
        val mCal = Calendar.getInstance()
        // Calendar.HOUR runs from 0 to 11, so 12 maps to 0: "12:30 pm" becomes HOUR 0 with PM,
        // which is 12:30, and "12:15 am" becomes 00:15.
        if (hour == 12) mCal[Calendar.HOUR] = 0 else mCal[Calendar.HOUR] = hour
        mCal[Calendar.MINUTE] = min
        mCal[Calendar.SECOND] = 0
        mCal[Calendar.MILLISECOND] = 0
        // The match is exact and case-sensitive: only "am" selects AM, and any other marker,
        // including "AM", is treated as PM.
        if (am_pm == "am") {
            mCal[Calendar.AM_PM] = Calendar.AM
        } else {
            mCal[Calendar.AM_PM] = Calendar.PM
        }
        // a time already passed today fires tomorrow
        if (System.currentTimeMillis() > mCal.timeInMillis) {
            // One day ahead, on the same hour and minute.
            mCal.timeInMillis = mCal.timeInMillis + AlarmManager.INTERVAL_DAY
        }
        return mCal
    }

    /**
     * Schedules a wake-up broadcast to AlarmReceiver at targetCal that repeats every
     * AlarmManager.INTERVAL_DAY. The extras tell the receiver which prayer fired.
     */
    fun setAlarmEveryDay(targetCal: Calendar, pos: Int, chkfajar: Boolean) {
        val intent = Intent(activity, AlarmReceiver::class.java)
        intent.putExtra("ID", pos.toString())
        intent.putExtra("CHKFAJAR", chkfajar)
        val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The request code pos identifies the alarm. FLAG_UPDATE_CURRENT replaces the extras of
        // any existing PendingIntent with the same code, and cancelAlarm rebuilds the same code to
        // find it.
        val sender = PendingIntent.getBroadcast(
                activity, pos, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, targetCal.timeInMillis, AlarmManager.INTERVAL_DAY, sender)
    }

    /**
     * Removes the repeating alarm for request code pos. PendingIntent matching ignores extras, so
     * rebuilding an intent with the same receiver and request code is enough to match the
     * scheduled one.
     */
    fun cancelAlarm(pos: Int) {
        val intent = Intent(activity, AlarmReceiver::class.java)
        intent.putExtra("ID", pos.toString())
        val sender = PendingIntent.getBroadcast(
                activity, pos, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
        // The PendingIntent is also cancelled, so the next getBroadcast in setAlarmEveryDay
        // creates a fresh one.
        sender.cancel()
    }

    /**
     * Only flips the in-memory flag, toast and image for one prayer; nothing is scheduled until
     * setAlarm runs in onPause.
     */
    override fun onClick(v: View) {
        // The view tag must be a number; tags 1 to 6 map to Fajar, Sunrise, Zuhar, Asar, Maghrib
        // and Isha in order.
        val pos = v.tag.toString().trim { it <= ' ' }.toInt()
        when (pos) {
            // Taps are ignored while the prayer's time text is still empty.
            1 -> if (tvFajar!!.text.toString() != "") {
                if (chkFajar) {
                    chkFajar = false
                    showShortToast("Fajar Alarm " + resources.getString(R.string.off), 400)
                    btnFajar!!.setImageResource(R.drawable.clk_off)
                } else {
                    chkFajar = true
                    showShortToast("Fajar Alarm " + resources.getString(R.string.on), 400)
                    btnFajar!!.setImageResource(R.drawable.clk_on)
                }
            }
            2 -> if (tvSunrise!!.text.toString() != "") {
                if (chkSunrise) {
                    chkSunrise = false
                    showShortToast("Sun Rise Alarm " + resources.getString(R.string.off), 400)
                    btnSunrise!!.setImageResource(R.drawable.clk_off)
                } else {
                    chkSunrise = true
                    showShortToast("Sunrise Alarm " + resources.getString(R.string.on), 400)
                    btnSunrise!!.setImageResource(R.drawable.clk_on)
                }
            }
            3 -> if (tvZuhur!!.text.toString() != "") {
                if (chkZuhar) {
                    chkZuhar = false
                    showShortToast("Zuhar Alarm " + resources.getString(R.string.off), 400)
                    btnZuhar!!.setImageResource(R.drawable.clk_off)
                } else {
                    chkZuhar = true
                    showShortToast("Zuhar Alarm " + resources.getString(R.string.on), 400)
                    btnZuhar!!.setImageResource(R.drawable.clk_on)
                }
            }
            4 -> if (tvAsar!!.text.toString() != "") {
                if (chkAsar) {
                    chkAsar = false
                    showShortToast("Asar Alarm " + resources.getString(R.string.off), 400)
                    btnAsar!!.setImageResource(R.drawable.clk_off)
                } else {
                    chkAsar = true
                    showShortToast("Asar Alarm " + resources.getString(R.string.on), 400)
                    btnAsar!!.setImageResource(R.drawable.clk_on)
                }
            }
            5 -> if (tvMaghrib!!.text.toString() != "") {
                if (chkMaghrib) {
                    chkMaghrib = false
                    showShortToast("Maghrib Alarm " + resources.getString(R.string.off), 400)
                    btnMaghrib!!.setImageResource(R.drawable.clk_off)
                } else {
                    chkMaghrib = true
                    showShortToast("Maghrib Alarm " + resources.getString(R.string.on), 400)
                    btnMaghrib!!.setImageResource(R.drawable.clk_on)
                }
            }
            6 -> if (tvIsha!!.text.toString() != "") {
                if (chkIsha) {
                    chkIsha = false
                    showShortToast("Isha Alarm " + resources.getString(R.string.off), 400)
                    btnIsha!!.setImageResource(R.drawable.clk_off)
                } else {
                    chkIsha = true
                    showShortToast("Isha Alarm " + resources.getString(R.string.on), 400)
                    btnIsha!!.setImageResource(R.drawable.clk_on)
                }
            }
            else -> return
        }
        // The counter cycles 0, 1, 0 on each handled tap: from 1 it becomes 2 and resets to 0. An
        // unknown tag returns before reaching this line.
        mController!!.adPos++
        if (mController!!.adPos >= 2) {
            mController!!.adPos = 0
        }
    }

    /**
     * Handles results for request code 1 only, and only when the result is OK and carries the OK
     * extra set to true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data!!.getBooleanExtra("OK", false)) {
                latitude = data.getDoubleExtra("LAT", 0.0)
                // Missing coordinates default to 0.0; country and time zone are left as they were.
                longitude = data.getDoubleExtra("LON", 0.0)
                cityName = data.getStringExtra("CITY")
                setTimings()
            }
        }
    }

    /**
     * Runs currentLocation off the main thread, with the progress overlay shown before the lookup
     * and hidden after it.
     */
    private inner class AsyncTaskRunner : AsyncTask<String?, String?, String?>() {
        private val resp: String? = null
        /**
         * Runs on the main thread before doInBackground, so the overlay is up before the lookup
         * starts.
         */
        override fun onPreExecute() {
            btnTransprnt!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE
        }

        /**
         * The returned value is always the unset resp field; the outcome is passed to
         * onPostExecute through isGps and the coordinate fields.
         */
        override fun doInBackground(vararg params: String?): String? {
            currentLocation
            return resp
        }

        /**
         * Back on the main thread, the timings are filled in only when GPS could give a location.
         */
        override fun onPostExecute(result: String?) {
            if (isGps) {
                setTimings()
                btnTransprnt!!.visibility = View.GONE
                progressBar!!.visibility = View.GONE
            } else {
                // When GPS could not give a location, the settings alert is shown and the progress
                // overlay stays visible.
                gps!!.showSettingsAlert()
            }
        }

        override fun onProgressUpdate(vararg text: String?) {}
    }
}
