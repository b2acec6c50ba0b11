/*
 * Runs a settings screen where the user picks silent mode or one of three tones and can preview
 * each tone through one shared MediaPlayer. onCreateView inflates the layout and calls init, which
 * binds the views, marks the saved tone and copies the other preferences into fields that onPause
 * writes back. onClick reads each view's numeric tag: tags 1 to 4 update the radio images and
 * LocationPref, and tags 5 to 7 set playValue and call resetAudios, which rebuilds the player
 * through initializeAudios. The completion and error callbacks reset the play buttons or reload
 * the same tone.
 */
package com.example.compassapplication.fragments

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.compassapplication.R
import com.example.compassapplication.activities.AppController
import com.example.compassapplication.preferences.LocationPref

/**
 * The fragment acts as its own click, completion and error listener, so one instance receives view
 * clicks and events from whichever player initializeAudios last created.
 */
class FragmentSettings : Fragment(), View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * This starting player has no data source and no listeners. The first preview releases it and
     * replaces it, and onDestroy releases whichever player is current then.
     */
    private var mp: MediaPlayer = MediaPlayer()
    private lateinit var tone1: ImageButton
    private lateinit var tone2: ImageButton
    private lateinit var tone3: ImageButton
    private lateinit var radSilent: ImageView
    private lateinit var radTone1: ImageView
    private lateinit var radTone2: ImageView
    private lateinit var radTone3: ImageView
    private lateinit var lblToneSetting: TextView
    private lateinit var lblSilent: TextView
    private lateinit var lblTone1: TextView
    private lateinit var lblTone2: TextView
    private lateinit var lblTone3: TextView
    /**
     * These four flags mirror the radio images. After any click in onClick at most one of them is
     * true, and none is true after silent is unticked.
     */
    private var chkSilent = false
    private var chktone1 = false
    private var chktone2 = false
    private var chktone3 = false
    /**
     * These flags track which play button currently shows the stop icon.
     */
    private var chkPlay1 = false
    private var chkPlay2 = false
    private var chkPlay3 = false
    /**
     * Holds the zero-based index of the tone being previewed, or -1 to stop. The raw resource name
     * uses playValue + 1.
     */
    private var playValue = 0
    private lateinit var pref: LocationPref
    private lateinit var mController: AppController
    /**
     * These values are read once in init and written back unchanged in onPause unless
     * defaultSettings is set.
     */
    private var juristicNo = 0
    private var methNo = 0
    private var adjustment = 0
    private var dayLightSav = false
    private var isManual = false
    private var defaultSettings = false
    private lateinit var animation: Animation
    private lateinit var rootView: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView must be assigned before init runs, because init looks up every view through it.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        init()
        return rootView
    }

    private fun init() {
        pref = LocationPref(requireActivity())
        isManual = pref.manualLocation
        animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_in)
        // The application object must be an AppController; any other application class makes this
        // cast throw ClassCastException.
        mController = requireActivity().applicationContext as AppController

        lblToneSetting = rootView.findViewById(R.id.tone_setting_lbl)
        lblSilent = rootView.findViewById(R.id.tv_silent)
        lblTone1 = rootView.findViewById(R.id.tv_tone_1)
        lblTone2 = rootView.findViewById(R.id.tv_tone_2)
        lblTone3 = rootView.findViewById(R.id.tv_tone_3)
        lblSilent.typeface = mController.headingFont
        lblTone1.typeface = mController.headingFont
        lblTone2.typeface = mController.headingFont
        lblTone3.typeface = mController.headingFont
        // The same Animation instance is started on all five labels, so they fade in together.
        lblToneSetting.startAnimation(animation)
        lblSilent.startAnimation(animation)
        lblTone1.startAnimation(animation)
        lblTone2.startAnimation(animation)
        lblTone3.startAnimation(animation)
        tone1 = rootView.findViewById(R.id.img_play_tone_1)
        tone2 = rootView.findViewById(R.id.img_play_tone_2)
        tone3 = rootView.findViewById(R.id.img_play_tone_3)
        radSilent = rootView.findViewById(R.id.rad_silent)
        radTone1 = rootView.findViewById(R.id.rad_tone1)
        radTone2 = rootView.findViewById(R.id.rad_tone2)
        radTone3 = rootView.findViewById(R.id.rad_tone3)
        tone1.setOnClickListener(this)
        tone2.setOnClickListener(this)
        tone3.setOnClickListener(this)
        radSilent.setOnClickListener(this)
        radTone1.setOnClickListener(this)
        radTone2.setOnClickListener(this)
        radTone3.setOnClickListener(this)
        // setTone runs after the radio views are bound because it changes their images.
        setTone(pref.tone)
        defaultSettings = pref.defSet
        dayLightSav = pref.dayLightSaving
        juristicNo = pref.juristicNo
        methNo = pref.calcMethod
        adjustment = pref.adjustment
    }

    /**
     * Ticks only the radio that matches the saved tone and never clears the others, so it relies
     * on every flag still being false, as it is in init. A value outside 0 to 3 leaves all four
     * radios unticked.
     */
    private fun setTone(tone: Int) {
        when (tone) {
            0 -> {
                radSilent.setImageResource(R.drawable.radio_chk)
                chkSilent = true
            }

            1 -> {
                radTone1.setImageResource(R.drawable.radio_chk)
                chktone1 = true
            }

            2 -> {
                radTone2.setImageResource(R.drawable.radio_chk)
                chktone2 = true
            }

            3 -> {
                radTone3.setImageResource(R.drawable.radio_chk)
                chktone3 = true
            }
        }
    }

    /**
     * Runs on every pause. It writes the loaded values back, or a fixed set when defaultSettings is
     * true: daylight saving off, juristic 0, calc method 2, adjustment 0.
     */
    override fun onPause() {
        super.onPause()
        // When the location was not manual at load time, the manual flag is written as false again
        // on each pause.
        if (!isManual) {
            pref.manualLocation = false
        }
        if (defaultSettings) {
            pref.dayLightSaving = false
            pref.juristicNo = 0
            pref.setCalcMethNo(2)
            pref.setAdjustment(0)
        } else {
            pref.dayLightSaving = dayLightSav
            pref.juristicNo = juristicNo
            pref.setCalcMethNo(methNo)
            pref.setAdjustment(adjustment)
        }
        // The defaults flag is stored last, whichever branch wrote the other values.
        pref.setDefSet(defaultSettings)
    }

    /**
     * The preview player is released with the screen, so no preview plays on after leaving.
     */
    override fun onDestroy() {
        super.onDestroy()
        mp.release()
    }


    override fun onClick(v: View) {
        // Tags 1-4 select silent or a tone, tags 5-7 play or stop a tone preview
        val tag = v.tag.toString().trim { it <= ' ' }.toInt()
        // Tag 1 toggles silent mode. Unticking it leaves no option ticked and keeps the stored
        // tone unchanged, while ticking it stores tone 0.
        if (tag == 1) {
            if (chkSilent) {
                chkSilent = false
                radSilent.setImageResource(R.drawable.radio_unchk)
                pref.silentMode = false
            } else {
                chkSilent = true
                radSilent.setImageResource(R.drawable.radio_chk)
                if (chktone1) {
                    chktone1 = false
                    radTone1.setImageResource(R.drawable.radio_unchk)
                }
                if (chktone2) {
                    chktone2 = false
                    radTone2.setImageResource(R.drawable.radio_unchk)
                }
                if (chktone3) {
                    chktone3 = false
                    radTone3.setImageResource(R.drawable.radio_unchk)
                }
                pref.silentMode = true
                pref.tone = 0
            }
        } else if (tag == 2) {
            // A tone radio acts only when it is not already ticked, so tapping it again does
            // nothing. Selecting a tone stores 1 to 3 and turns silentMode off only if silent was
            // ticked.
            if (!chktone1) {
                chktone1 = true
                radTone1.setImageResource(R.drawable.radio_chk)
                pref.tone = 1
                if (chkSilent) {
                    chkSilent = false
                    radSilent.setImageResource(R.drawable.radio_unchk)
                    pref.silentMode = false
                }
                if (chktone2) {
                    chktone2 = false
                    radTone2.setImageResource(R.drawable.radio_unchk)
                }
                if (chktone3) {
                    chktone3 = false
                    radTone3.setImageResource(R.drawable.radio_unchk)
                }
            }
        } else if (tag == 3) {
            if (!chktone2) {
                chktone2 = true
                radTone2.setImageResource(R.drawable.radio_chk)
                pref.tone = 2
                if (chkSilent) {
                    chkSilent = false
                    radSilent.setImageResource(R.drawable.radio_unchk)
                    pref.silentMode = false
                }
                if (chktone1) {
                    chktone1 = false
                    radTone1.setImageResource(R.drawable.radio_unchk)
                }
                if (chktone3) {
                    chktone3 = false
                    radTone3.setImageResource(R.drawable.radio_unchk)
                }
            }
        } else if (tag == 4) {
            if (!chktone3) {
                chktone3 = true
                radTone3.setImageResource(R.drawable.radio_chk)
                pref.tone = 3
                if (chkSilent) {
                    chkSilent = false
                    radSilent.setImageResource(R.drawable.radio_unchk)
                    pref.silentMode = false
                }
                if (chktone2) {
                    chktone2 = false
                    radTone2.setImageResource(R.drawable.radio_unchk)
                }
                if (chktone1) {
                    chktone1 = false
                    radTone1.setImageResource(R.drawable.radio_unchk)
                }
            }
        } else if (tag == 5) {
            // Any other preview button that shows stop is reset first. Example: tone 2 is playing
            // and the user taps tone 1. chkPlay2 is cleared, chkPlay1 is false, so playValue
            // becomes 0 and resetAudios pauses the old player and loads "azan_1".
            if (chkPlay2) {
                chkPlay2 = false
                tone2.setImageResource(R.drawable.btn_play)
            }
            if (chkPlay3) {
                chkPlay3 = false
                tone3.setImageResource(R.drawable.btn_play)
            }
            if (chkPlay1) {
                // When playValue is -1, resetAudios already resets all three play buttons, so the
                // two lines after it repeat that work for tone 1.
                playValue = -1
                resetAudios()
                chkPlay1 = false
                tone1.setImageResource(R.drawable.btn_play)
            } else {
                chkPlay1 = true
                tone1.setImageResource(R.drawable.btn_stop)
                playValue = 0
                resetAudios()
            }
        } else if (tag == 6) {
            if (chkPlay1) {
                chkPlay1 = false
                tone1.setImageResource(R.drawable.btn_play)
            }
            if (chkPlay3) {
                chkPlay3 = false
                tone3.setImageResource(R.drawable.btn_play)
            }
            if (chkPlay2) {
                playValue = -1
                resetAudios()
                chkPlay2 = false
                tone2.setImageResource(R.drawable.btn_play)
            } else {
                playValue = 1
                resetAudios()
                chkPlay2 = true
                tone2.setImageResource(R.drawable.btn_stop)
            }
        } else if (tag == 7) {
            if (chkPlay1) {
                chkPlay1 = false
                tone1.setImageResource(R.drawable.btn_play)
            }
            if (chkPlay2) {
                chkPlay2 = false
                tone2.setImageResource(R.drawable.btn_play)
            }
            if (chkPlay3) {
                playValue = -1
                resetAudios()
                chkPlay3 = false
                tone3.setImageResource(R.drawable.btn_play)
            } else {
                playValue = 2
                resetAudios()
                chkPlay3 = true
                tone3.setImageResource(R.drawable.btn_stop)
            }
        }

        // Cycle the ad position counter between 0 and 1
        mController.adPos = mController.adPos + 1
        // The counter advances on every click, including taps that change nothing, such as
        // re-tapping a radio that is already ticked.
        if (mController.adPos >= 2) {
            mController.adPos = 0
        }
    }


    /**
     * A player that is playing is paused and rewound first. Then the player either loads and
     * starts tone playValue + 1 or, for -1, resets all three play buttons. Any
     * IllegalStateException from the player is printed and the click carries on.
     */
    private fun resetAudios() {
        try {
            if (mp != null) {
                if (mp.isPlaying) {
                    mp.pause()
                    mp.seekTo(0)
                }
            }
            // Example: playValue 1 loads "azan_2" into a new player and starts it.
            if (playValue != -1) {
                initializeAudios(playValue + 1)
                mp.start()
            } else {
                // A stop clears all three play flags, not only the one that was tapped.
                chkPlay1 = false
                tone1.setImageResource(R.drawable.btn_play)

                chkPlay2 = false
                tone2.setImageResource(R.drawable.btn_play)

                chkPlay3 = false
                tone3.setImageResource(R.drawable.btn_play)
            }
        } catch (illegalStateException: IllegalStateException) {
            illegalStateException.printStackTrace()
        }
    }

    /**
     * When a preview ends on its own, whichever button shows stop goes back to play. playValue is
     * left unchanged.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (chkPlay1) {
            chkPlay1 = false
            tone1.setImageResource(R.drawable.btn_play)
        }
        if (chkPlay2) {
            chkPlay2 = false
            tone2.setImageResource(R.drawable.btn_play)
        }
        if (chkPlay3) {
            chkPlay3 = false
            tone3.setImageResource(R.drawable.btn_play)
        }
    }

    /**
     * The failed player is stopped and reset, then a new player is built from the same playValue +
     * 1 resource and started. Returning true marks the error as handled, so the framework does not
     * also call onCompletion. It returns false when the resource is missing or any exception is
     * thrown.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        try {
            if (this.mp != null) {
                this.mp.stop()
                this.mp.reset()
            }
            // Example: playValue 2 looks up "azan_3". getIdentifier returns 0 when no such raw
            // resource exists, which leads to the false branch.
            val audioId = resources.getIdentifier("azan_" + (playValue + 1), "raw", requireActivity().packageName)
            if (audioId > 0) {
                this.mp = MediaPlayer.create(requireActivity(), audioId)
                this.mp.setOnCompletionListener(this)
                this.mp.setOnErrorListener(this)
                this.mp.start()
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * The previous player is reset and released before the lookup result is used.
     * MediaPlayer.create returns a prepared player, so the caller can start it at once. Both
     * listeners must be registered again on each new instance. If the id is 0, mp is left pointing
     * at the released player.
     */
    private fun initializeAudios(audioIndex: Int) {
        val audioId = resources.getIdentifier("azan_$audioIndex", "raw", requireActivity().packageName)
        if (this.mp != null) {
            this.mp.reset()
            this.mp.release()
        }
        if (audioId > 0) {
            this.mp = MediaPlayer.create(requireActivity(), audioId)
            this.mp.setOnCompletionListener(this)
            this.mp.setOnErrorListener(this)
        }
    }

    /**
     * Activity results are received here and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
