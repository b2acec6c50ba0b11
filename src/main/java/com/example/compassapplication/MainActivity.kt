/*
 * Hosts a two-tab screen, with the "AR View" fragment on the first page and the map fragment on
 * the second, and runs two kinds of ads around it. An anchored adaptive banner goes into the
 * banner_ad_main container. An interstitial is loaded ahead of time and shown when the user
 * presses back. onCreate starts both ad loads before it builds the pager and binds the tabs to it.
 * The interstitial field is the shared state: the load callback fills it, the full-screen
 * callbacks clear it and start a new load, and onBackPressed reads it.
 */
package com.example.compassapplication

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.compassapplication.activities.AppController
import com.example.compassapplication.activities.ArView
import com.example.compassapplication.fragments.MapFragment
import com.example.compassapplication.preferences.LocationPref
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity() {

    private var mController: AppController? = null

    private var pref: LocationPref? = null

    private var adViewMain: AdView? = null
    var arMapInterstitialAd: InterstitialAd? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        loadBannerAdMain()
        arMapLoadInterstitialAd()

        val viewPager = findViewById<ViewPager>(R.id.tab_viewpager)
        setupViewPager(viewPager)

        findViewById<TabLayout>(R.id.tab_tablayout).setupWithViewPager(findViewById(R.id.tab_viewpager))

        init()

    }

    override fun onBackPressed() {
        // The ad is shown only once a load has finished; until then the field is null and back
        // navigates at once.
        if (arMapInterstitialAd != null) {
            if (arMapInterstitialAd != null) {
                arMapInterstitialAd!!.show(this@MainActivity)
            }
        }
        super.onBackPressed()
    }


    fun arMapLoadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, resources.getString(R.string.interstitialMain), adRequest, object :
            InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The arMapInterstitialAd reference will be null until
                // an ad is loaded.
                arMapInterstitialAd = interstitialAd
                // Each callback starts a fresh load so that a later back press has an ad ready.
                arMapInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // The field is cleared before onBackPressed runs again, so that second
                        // call skips the ad and goes straight to super.onBackPressed.
                        arMapInterstitialAd = null
                        arMapLoadInterstitialAd()
                        onBackPressed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        arMapInterstitialAd = null
                        arMapLoadInterstitialAd()
                    }

                    override fun onAdShowedFullScreenContent() {
                        arMapLoadInterstitialAd()

                    }


                }

            }


            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Handle the error
                arMapInterstitialAd = null
            }
        })
    }
    /*
    Load the banner add in the Main screen
     */
    protected fun loadBannerAdMain() {
        adViewMain = AdView(this)
        // The view joins its container before any ad loads, and its size is set before loadAd,
        // which the ads SDK needs.
        adViewMain!!.adUnitId = getString(R.string.ad_banner)
        findViewById<FrameLayout>(R.id.banner_ad_main).addView(adViewMain)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adViewMain!!.setAdSize(adSize)
        adViewMain!!.loadAd(adRequest)
        adViewMain!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Both the ad view and its container are made visible only after an ad arrives.
                adViewMain!!.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.banner_ad_main).visibility = View.VISIBLE
            }
        }
    }

    private val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            // Converts physical pixels to density-independent width. For example, 1080 px at
            // density 2.625 gives 411.43, which truncates to 411 dp.
            val adWidth = (widthPixels / density).toInt()

            // get the ad size.
            return (AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this,
                adWidth
            ))
        }

    private fun init() {
        mController = AppController()
        pref = LocationPref(this)

    }

    /**
     * Page order follows the addFragment calls, so the AR view is tab 0 and the map is tab 1.
     */
    private fun setupViewPager(viewpager: ViewPager) {
        val fragmentManager = supportFragmentManager
        val adapter = ViewPagerAdapter(fragmentManager)

        //Now add the fragments and its respective name
        adapter.addFragment(ArView(), "AR View")
        adapter.addFragment(MapFragment(), "  Map  ")
        viewpager.adapter = adapter
    }

    /**
     * Keeps two parallel lists in which index i of each refers to the same page. addFragment is
     * the only writer and appends to both, so they never drift apart. Pages must be added before
     * the adapter is attached, because the pager reads getCount then.
     */
    class ViewPagerAdapter(supportFragmentManager: FragmentManager) :
        FragmentPagerAdapter(supportFragmentManager) {
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val fragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(i: Int): Fragment {
            return fragmentList[i]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }

        /**
         * Gives the tab labels used by setupWithViewPager; the map title carries padding spaces as
         * given.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return fragmentTitleList[position]
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the banner releases its resources. The interstitial has no destroy call here,
        // so only its reference is dropped.
        if (adViewMain != null) {
            adViewMain!!.destroy()
        }

        if (arMapInterstitialAd != null) {

            arMapInterstitialAd = null
        }

    }
}
