/*
 * Walks the app in the order a user meets it: the launcher, the splash screen, the main screen
 * with its tabs and ads, the AppController's copying of saved values, and the settings screen.
 * launcherIntent builds each start from the manifest's launcher entry. The settings tests share
 * settings(), which gives every media source a 3 s length before building SettingActivity, so
 * previews play and run out on the looper. Saved values are checked through LocationPref and
 * AppSharedPrefs, and private players and preference stores are reached by reflection.
 */
package com.example.compassapplication

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.example.compassapplication.activities.AppController
import com.example.compassapplication.activities.ArView
import com.example.compassapplication.fragments.MapFragment
import com.example.compassapplication.preferences.LocationPref
import com.example.compassapplication.settings.ConnectSettings
import com.example.compassapplication.utils.AppSharedPrefs
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Jobs 1 (start), 2 (main screen) and 10 (settings), driven as a user meets them. */
@RunWith(RobolectricTestRunner::class)
class StartMainSettingsTest {
    /**
     * The cast fails unless the manifest's application is AppController.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AppController

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The launcher Intent of the manifest entry [name], as Android's launcher sends it. */
    private fun launcherIntent(name: String): Intent {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails when no entry, or more than one, ends with the name.
        val entry = app.packageManager.queryIntentActivities(main, 0).map { it.activityInfo }
            .single { it.name.endsWith(".$name") }
        return Intent(main).setClassName(app, entry.name)
    }

    /**
     * The checked state is read from the drawable resource the image was set from; any other image
     * fails the test.
     */
    private fun radioChecked(iv: ImageView): Boolean = when (shadowOf(iv.drawable).createdFromResId) {
        R.drawable.radio_chk -> true
        R.drawable.radio_unchk -> false
        else -> error("not a radio image")
    }

    private fun playIcon(iv: ImageView) = shadowOf(iv.drawable).createdFromResId

    // ---- Jobs 1 and 2 ----

    @Test
    fun launcherOpensMainActivityWithBothTabs() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcherIntent("SplashActivity")).setup().get()
        // The splash screen starts MainActivity and finishes.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        assertNotNull(app.headingFont)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        val tabs = main.findViewById<TabLayout>(R.id.tab_tablayout)
        // Tab texts are compared exactly, including the padding spaces of the second tab.
        assertEquals(listOf("AR View", "  Map  "), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val adapter = main.findViewById<ViewPager>(R.id.tab_viewpager).adapter as MainActivity.ViewPagerAdapter
        assertTrue(adapter.getItem(0) is ArView)
        assertTrue(adapter.getItem(1) is MapFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.banner_ad_main).visibility)
    }

    @Test
    fun bannerOfMainShowsOnlyOnceLoaded() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Right after create, the banner is hidden; it shows once the looper has run.
        assertEquals(View.GONE, main.findViewById<View>(R.id.banner_ad_main).visibility)
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.banner_ad_main).visibility)
    }

    @Test
    fun backShowsTheLoadedInterstitialThenLeaves() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val ad = main.arMapInterstitialAd!!
        // The activity's own callback, kept so the wrapper below can pass each call on to it.
        val inner = ad.fullScreenContentCallback!!
        var shown = 0
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { shown++; inner.onAdShowedFullScreenContent() }
        }
        main.onBackPressed()
        assertEquals(1, shown)
        assertTrue(main.isFinishing)
        // Running the looper lets the activity ask for the next ad.
        idle()
        // showing the ad asked for the next one
        assertTrue(main.arMapInterstitialAd != null && main.arMapInterstitialAd !== ad)
    }

    @Test
    fun backWithoutLoadedInterstitialJustLeaves() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.arMapInterstitialAd = null // as after a failed load
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun appControllerCopiesNonZeroSavedCoordinatesAndTheSavedRange() {
        // AppSharedPrefs keeps the preferences of the first application of this JVM: write there.
        val prefs = AppSharedPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(AppSharedPrefs) as SharedPreferences
        ConnectSettings.userLatitude = null
        ConnectSettings.userLongitude = null
        // Nonzero coordinates, including a negative one, plus a saved Range.
        prefs.edit().putString("userLatitude", "21.42").putString("userLongitude", "-39.83").putInt("Range", 7).commit()
        // Calling onCreate again reruns the copying on the same application.
        app.onCreate()
        assertEquals("21.42", ConnectSettings.userLatitude)
        assertEquals("-39.83", ConnectSettings.userLongitude) // west of Greenwich
        assertEquals(7, AppSharedPrefs.getInt("Range", -1))

        prefs.edit().putString("userLatitude", "0").putString("userLongitude", "39.83").remove("Range").commit()
        app.onCreate()
        assertEquals("21.42", ConnectSettings.userLatitude) // zero is not copied: the last value stays
        assertEquals("39.83", ConnectSettings.userLongitude)
        assertEquals(2, AppSharedPrefs.getInt("Range", -1)) // no saved range: 2

        // An empty latitude and a missing longitude copy nothing.
        prefs.edit().putString("userLatitude", "").remove("userLongitude").commit()
        app.onCreate()
        assertEquals("21.42", ConnectSettings.userLatitude)
        assertEquals("39.83", ConnectSettings.userLongitude)
    }

    // ---- Job 10 ----

    private fun settings(): ActivityController<SettingActivity> {
        // The media device: every tone plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3000, 0) }
        // launcherIntent fails unless SettingActivity is a launcher entry.
        return Robolectric.buildActivity(SettingActivity::class.java, launcherIntent("SettingActivity")).setup()
    }

    private fun Activity.image(id: Int) = findViewById<ImageView>(id)

    @Test
    fun settingsChooseAndPreviewATone() {
        val s = settings().get()
        val radios = listOf(R.id.rad_silent, R.id.rad_tone1, R.id.rad_tone2, R.id.rad_tone3).map { s.image(it) }
        // The order is silent, tone 1, tone 2, tone 3.
        assertEquals(listOf(false, true, false, false), radios.map(::radioChecked)) // default tone 1
        radios[3].performClick()
        assertEquals(listOf(false, false, false, true), radios.map(::radioChecked))
        val pref = LocationPref(s)
        assertEquals(3, pref.tone)
        // Choosing tone 3 saves tone 3 and turns silent mode off.
        assertEquals(false, pref.silentMode)

        val play1 = s.image(R.id.img_play_tone_1)
        // The same play button switches between the stop and play icons.
        play1.performClick()
        assertEquals(R.drawable.btn_stop, playIcon(play1))
        play1.performClick()
        assertEquals(R.drawable.btn_play, playIcon(play1))

        s.image(R.id.img_play_tone_3).performClick()
        assertEquals(R.drawable.btn_stop, playIcon(s.image(R.id.img_play_tone_3)))
        // Four seconds pass the tone's 3 s length, so playback completes and the icon returns to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // the tone ends
        assertEquals(R.drawable.btn_play, playIcon(s.image(R.id.img_play_tone_3)))
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.banner_ad_settings).visibility)
    }

    @Test
    fun playingOneToneStopsTheOtherLoadsItsSoundAndLeavingReleasesIt() {
        val c = settings()
        val s = c.get()
        val plays = listOf(R.id.img_play_tone_1, R.id.img_play_tone_2, R.id.img_play_tone_3).map { s.image(it) }
        val played = mutableListOf<String>()
        // Set after the screen is built, so only the data sources loaded by the clicks are
        // recorded.
        ShadowMediaPlayer.setMediaInfoProvider { ds: DataSource -> played += ds.toString(); ShadowMediaPlayer.MediaInfo(3000, 0) }
        plays[0].performClick()
        plays[1].performClick()
        // Starting tone 2 puts tone 1 back to the play icon.
        assertEquals(listOf(R.drawable.btn_play, R.drawable.btn_stop, R.drawable.btn_play), plays.map(::playIcon))
        // Each click loaded its own tone's source, two in all.
        assertEquals(2, played.size)
        val f = s.supportFragmentManager.fragments[0]
        // The fragment's player field, read by reflection before leaving the screen.
        val mp = f.javaClass.getDeclaredField("mp").apply { isAccessible = true }.get(f) as MediaPlayer
        s.image(R.id.settingsBack).performClick()
        // The back click and the full lifecycle down to destroy release the player.
        c.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).state) // leaving ends the preview
    }

    @Test
    fun settingsRadiosActAsOneGroupSilentToggles() {
        val s = settings().get()
        val radios = listOf(R.id.rad_silent, R.id.rad_tone1, R.id.rad_tone2, R.id.rad_tone3).map { s.image(it) }
        val pref = LocationPref(s)
        // Checking silent clears every tone and saves tone 0.
        radios[0].performClick()
        assertEquals(listOf(true, false, false, false), radios.map(::radioChecked))
        assertEquals(true, pref.silentMode)
        assertEquals(0, pref.tone)
        radios[0].performClick() // silent toggles off, nothing checked
        assertEquals(listOf(false, false, false, false), radios.map(::radioChecked))
        assertEquals(false, pref.silentMode)
        radios[2].performClick()
        radios[2].performClick() // a checked tone stays checked
        assertEquals(listOf(false, false, true, false), radios.map(::radioChecked))
        // The saved tone follows the checked radio.
        assertEquals(2, pref.tone)
    }

    private fun savePrayerSettings(pref: LocationPref, defaults: Boolean) {
        // Five prayer settings are saved before the screen opens; the defaults flag decides what
        // pausing writes.
        pref.dayLightSaving = true
        pref.juristicNo = 1
        pref.setCalcMethNo(5)
        pref.setAdjustment(3)
        pref.setDefSet(defaults)
    }

    @Test
    fun leavingSettingsWritesBackTheHeldPrayerSettings() {
        val pref = LocationPref(app)
        savePrayerSettings(pref, defaults = false)
        // The screen reads the saved values when it opens.
        val c = settings()
        // changed elsewhere while the screen was open
        pref.dayLightSaving = false
        pref.juristicNo = 0
        pref.setCalcMethNo(1)
        pref.setAdjustment(0)
        // Pausing writes the values read at opening over the later changes.
        c.pause()
        assertEquals(listOf(true, 1, 5, 3, false), listOf(pref.dayLightSaving, pref.juristicNo, pref.calcMethod, pref.adjustment, pref.defSet))
    }

    @Test
    fun leavingSettingsWritesTheDefaultsWhenTheFlagIsSet() {
        val pref = LocationPref(app)
        savePrayerSettings(pref, defaults = true)
        // With the flag set, pausing writes false, 0, 2 and 0 in place of the saved values and
        // keeps the flag.
        settings().pause()
        assertEquals(listOf(false, 0, 2, 0, true), listOf(pref.dayLightSaving, pref.juristicNo, pref.calcMethod, pref.adjustment, pref.defSet))
    }

    @Test
    fun settingsButtonsSendTheirIntents() {
        val s = settings().get()
        // Each of these buttons opens its URI with ACTION_VIEW.
        val uris = listOf(
            R.id.rateApp to "market://details?id=${s.packageName}",
            R.id.moreApps to "https://play.google.com/store/apps/dev?id=DEVELOPER_ID",
            R.id.privacyPolicy to "https://privacy-policy.example",
        )
        for ((id, uri) in uris) {
            s.image(id).performClick()
            // nextStartedActivity also removes the Intent from the queue, so each loop reads only
            // its own click's Intent.
            val sent = shadowOf(s).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(Uri.parse(uri), sent.data)
        }
        s.image(R.id.shareApp).performClick()
        val share = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The share text is the app name line followed by the store address for this package.
        assertEquals("Qibla Compass:\nhttps://play.google.com/store/apps/details?id=${s.packageName}",
            share.getStringExtra(Intent.EXTRA_TEXT))
        s.image(R.id.settingsBack).performClick()
        assertTrue(s.isFinishing)
    }

    @Test
    fun settingsButtonsShowAToastWhereNothingHandlesThem() {
        val s = settings().get()
        // With this set, starting an activity that nothing resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true)
        for (id in listOf(R.id.rateApp, R.id.moreApps, R.id.privacyPolicy)) {
            // Cleared so that each button's own toast is the one read.
            ShadowToast.reset()
            s.image(id).performClick()
            assertEquals("Impossible to find an application for the market", ShadowToast.getTextOfLatestToast())
            // Nothing was started, and the screen stays open.
            assertNull(shadowOf(s).nextStartedActivity)
        }
        assertSame(false, s.isFinishing)
    }
}
