/*
 * Hosts the qibla compass screen: onCreate inflates the layout, starts loading a full-screen
 * interstitial ad and puts a FragmentQibla, created by reflection and given a one-string argument
 * Bundle, into the fragment container. The loaded ad is kept in qiblaInterstitialAd, and both the
 * on-screen back image and the system back path show it, if one is present, before finishing. The
 * ad's callbacks clear the field and request a new ad after it is dismissed or fails to show, so
 * at most one ad is held at a time.
 */
package com.example.compassapplication

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.compassapplication.fragments.FragmentQibla
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class QiblaCompassActivity : AppCompatActivity() {
    private var args: Bundle? = null
    private var fragmentClass: Class<*>? = null
    /**
     * Null means no ad is ready; only the load callback sets it, and dismissal, show failure, load
     * failure and onDestroy clear it.
     */
    var qiblaInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qibla_compass)
        qiblaLoadInterstitialAd()

        var compassBack = findViewById<ImageView>(R.id.compassBack)
        // Shows any held ad and then calls super.onBackPressed directly, skipping this class's
        // override, so the ad is shown once on this path, not twice.
        compassBack.setOnClickListener {
            if (qiblaInterstitialAd != null) {
                qiblaInterstitialAd!!.show(this)
            }
            super.onBackPressed()
        }

        fragmentClass = FragmentQibla::class.java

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
        // replace removes any fragment already in the container, so when the activity is recreated
        // the restored copy is swapped out rather than stacked under a new one.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_layout_for_activity_qibla, fragment)
            .commit()
    }

    override fun onBackPressed() {
        if (qiblaInterstitialAd != null) {
            qiblaInterstitialAd!!.show(this)
        }
        super.onBackPressed()
    }

    /**
     * Each call sends a fresh request, and the result arrives asynchronously, so the field stays
     * as it was until onAdLoaded or onAdFailedToLoad runs.
     */
    fun qiblaLoadInterstitialAd() {
        var adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
                this,
                resources.getString(R.string.interstitialMain),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        qiblaInterstitialAd = ad
                        qiblaInterstitialAd!!.fullScreenContentCallback =
                                object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        qiblaInterstitialAd = null
                                        qiblaLoadInterstitialAd()
                                        // The field is cleared first, so this back press finds no
                                        // ad and goes straight to finishing the activity.
                                        onBackPressed()
                                    }

                                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                        qiblaInterstitialAd = null
                                        qiblaLoadInterstitialAd()
                                    }

                                    override fun onAdShowedFullScreenContent() {
                                        // Preloads the next ad while this one is on screen; when
                                        // that load succeeds it overwrites the field.
                                        qiblaLoadInterstitialAd()
                                    }
                                }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        qiblaInterstitialAd = null
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        if (qiblaInterstitialAd != null) {
            qiblaInterstitialAd = null
        }
    }
}
