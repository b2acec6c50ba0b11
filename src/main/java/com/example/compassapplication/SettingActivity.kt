/*
 * Shows the settings screen: onCreate sets the layout, starts an adaptive banner ad, puts a
 * FragmentSettings into its container and wires five image buttons: back, rate, more apps, privacy
 * policy and share. The rate, more-apps and privacy buttons open ACTION_VIEW intents and show a
 * toast when no app can handle them, while share sends the app name and its store link as plain
 * text. The banner AdView is built in code, sized to the current screen width in dp and kept in
 * adViewSettings until onDestroy releases it.
 */
package com.example.compassapplication

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.compassapplication.fragments.FragmentSettings
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

open class SettingActivity : AppCompatActivity() {
    private var adViewSettings: AdView? = null
    private var args: Bundle? = null
    private var fragmentClass: Class<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Must come after setContentView, because loadBannerAdSettings looks up the banner
        // container by id and adds the AdView to it.
        loadBannerAdSettings()

        fragmentClass = FragmentSettings::class.java

        args = Bundle()
        args!!.putString("fragment_prayertime", "Prayer Timings")

        var fragment: Fragment? = null
        try {
            // newInstance needs a public no-argument constructor; if either exception is caught,
            // fragment stays null and the !! below throws.
            fragment = fragmentClass?.newInstance() as Fragment?
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        }

        fragment!!.arguments = args
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_layout_for_activity_settings, fragment)
            .commit()

        val settingsBack = findViewById<ImageView>(R.id.settingsBack)
        settingsBack.setOnClickListener {
            // Goes through the normal back handling, which finishes this activity.
            onBackPressed()
        }

        val rateApp = findViewById<ImageView>(R.id.rateApp)
        rateApp.setOnClickListener {
            // The market scheme targets an installed store app; if none is registered,
            // startActivity throws ActivityNotFoundException, which the catch turns into a toast.
            val uri: Uri = Uri.parse("market://details?id=" + this.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this, "Impossible to find an application for the market",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        val moreApps = findViewById<ImageView>(R.id.moreApps)
        moreApps.setOnClickListener {
            // Same flow as the rate button, but with a web URI, which a browser can also handle.
            val uri: Uri = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this, "Impossible to find an application for the market",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        val privacyPolicy = findViewById<ImageView>(R.id.privacyPolicy)
        privacyPolicy.setOnClickListener {
            // The catch shows the same market-worded toast even though this target is a web page.
            val uri: Uri = Uri.parse("https://privacy-policy.example")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this, "Impossible to find an application for the market",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        val shareApp = findViewById<ImageView>(R.id.shareApp)
        shareApp.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // Asks for the receiving activity to open as its own entry in recents rather than
            // inside this task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(
                Intent.EXTRA_TEXT, """
                    ${resources.getString(R.string.app_name)}:
                    https://play.google.com/store/apps/details?id=${this.packageName}
                    """.trimIndent()
            )
            startActivity(intent)
        }
    }

    /**
     * Subclasses may override this to replace or skip the banner; the unit id and size are set
     * before loadAd, as the ads SDK requires.
     */
    protected open fun loadBannerAdSettings() {
        adViewSettings = AdView(this)
        adViewSettings!!.setAdUnitId(getString(R.string.ad_banner))
        val layout = findViewById<FrameLayout>(R.id.banner_ad_settings)
        layout.addView(adViewSettings)

        val adRequest: AdRequest = AdRequest.Builder().build()
        val adSize: AdSize = getAdSize()
        adViewSettings!!.setAdSize(adSize)
        adViewSettings!!.loadAd(adRequest)

        adViewSettings!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adViewSettings!!.visibility = View.VISIBLE
                // The container is shown only on a successful load; if the layout declares it
                // hidden, it stays hidden when no ad arrives.
                layout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * The adaptive banner API takes a width in dp, so the pixel width is divided by density, for
     * example 1080 px at density 2.75 gives 392.7, truncated by toInt to 392 dp.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    override fun onDestroy() {
        // The safe call skips destroy when the banner was never created; otherwise it releases the
        // AdView before the activity goes.
        adViewSettings?.destroy()
        super.onDestroy()
    }
}
