/*
 * Shows the prayer timings fragment inside this activity's container. The fragment class is
 * instantiated by reflection, given an argument bundle whose "fragment_prayertime" key holds
 * "Prayer Timings", and placed with a replace transaction.
 */
package com.example.compassapplication

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.compassapplication.fragments.FragmentPrayerTimings

class PrayerTimingActivity : AppCompatActivity() {
    private var fragmentClass : Class<*>? = null
    private var args : Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prayer_timing)
        val mBack = findViewById<ImageView>(R.id.prayerBack)
        mBack.setOnClickListener { onBackPressed() }

        args = Bundle()
        fragmentClass=FragmentPrayerTimings::class.java
        args!!.putString("fragment_prayertime","Prayer Timings")
        var fragment : Fragment? = null
        try {
            // newInstance needs a public no-argument constructor. If either caught exception
            // occurs, fragment stays null and the !! on the next call throws.
            fragment=fragmentClass?.newInstance() as Fragment?
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        }
        fragment!!.setArguments(args)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_layout_for_activity_navigation, fragment)
            .commit()
    }
}
