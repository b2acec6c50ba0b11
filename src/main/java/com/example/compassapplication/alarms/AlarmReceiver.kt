/*
 * Broadcast receiver that turns a scheduled prayer alarm into a notification and an azan sound.
 * onReceive stores the context, the entry ID, the CHKFAJAR flag and the tone and silent settings
 * from LocationPref in fields, then calls showNamazNotification, which reads those fields, so it
 * only works after onReceive has set them. The notification sound name comes from the tone and the
 * flag, is skipped in silent mode, and on Android O and later is also attached to the channel.
 * After posting, tones 1 to 3 also play a raw azan through the shared MediaPlayer.
 */
package com.example.compassapplication.alarms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.example.compassapplication.R
import com.example.compassapplication.SplashActivity
import com.example.compassapplication.preferences.LocationPref


class AlarmReceiver : BroadcastReceiver() {

    var context: Context? = null
    var soundUri: Uri? = null
    var entryId: Int = 0
    var message = arrayOf("Fajar Prayer Time", "Duhur Prayer Time", "Asar Prayer Time", "Maghrib Prayer Time", "Isha Prayer Time", "Sunrise Time")
    var uriAudio: String? = null
    var tone: Int = 0
    var locationPref: LocationPref? = null
    var silent: Boolean? = null
    var chkFajar: Boolean? = null


    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // The ID extra is a number string from 1 to 6 that picks the title, so "3" gives "Asar
        // Prayer Time"; a missing extra throws on the !!.
        entryId = Integer.parseInt(intent.getStringExtra("ID")!!)
        chkFajar = intent.getBooleanExtra("CHKFAJAR", false)
        locationPref = LocationPref(context)
        tone = locationPref!!.tone
        silent = locationPref!!.silentMode
        showNamazNotification()
    }

    fun showNamazNotification() {


        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("notificationID", entryId)
        // Using entryId as the request code keeps one pending intent per prayer entry.
        val pendingIntent = PendingIntent.getActivity(context, entryId, intent, 0)
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!silent!!) {
            // Worked cases: tone 1 with CHKFAJAR true gives "azan_4", tone 1 without it gives
            // "azan_1", and tone 3 gives "azan_3" whatever the flag.
            uriAudio =  if (tone != 3) {
                if (chkFajar!!) {
                    "azan_4"
                } else {
                    "azan_$tone"
                }
            } else {
                "azan_$tone"
            }
        }

        // The chosen tone name sounds with the notification; in silent mode there is none.
        soundUri = uriAudio?.let { Uri.parse("android.resource://" + context!!.applicationContext.packageName + "/raw/" + it) }
        val mBuilder = NotificationCompat.Builder(context!!, NOTIFICATION_CHANNEL_ID)
              .setContentTitle(message[entryId - 1])
                .setContentText(context!!.resources.getString(R.string.noti_msg))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("حَيّ عَلَي الفَلاح")
                .addAction(R.drawable.ic_menu_view, "View  ", pendingIntent)
                .setAutoCancel(false)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setNumber(100)
                .setDefaults(Notification.DEFAULT_SOUND)
        val notification = mBuilder.build()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and later the channel, not the builder, decides sound and importance; once
            // a channel with this ID exists, later calls keep its first settings.
            val importance = NotificationManager.IMPORTANCE_HIGH

            val channelName: CharSequence = "NOTIFICATION_CHANNEL_NAME"
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance)
            mChannel.enableVibration(false)
            mChannel.enableLights(true)
            if (soundUri != null) {

                val attributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                mChannel.setSound(soundUri, attributes)
            }
            notificationManager.createNotificationChannel(mChannel)
        }
        // If you want to hide the notification after it was selected, do the code below
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        // Posting under entryId replaces only the earlier notification for the same prayer entry.
        notificationManager.notify(entryId, notification)

        // Play the selected azan tone and release that player once it finishes
        if (tone == 1) {
            // These branches do not check silent; tone 1 plays azan_2, tone 2 plays azan_3 and
            // tone 3 plays azan_4, and any other tone plays nothing.
            mediaPlayer = MediaPlayer.create(context, R.raw.azan_2)
            mediaPlayer!!.start()
            mediaPlayer!!.setOnCompletionListener {
                it.stop()
                it.release()
            }
            soundUri = Uri.parse("android.resource://" + context!!.applicationContext.packageName + "/" + R.raw.azan_2)

        } else if (tone == 2) {
            mediaPlayer = MediaPlayer.create(context, R.raw.azan_3)
            mediaPlayer!!.start()
            mediaPlayer!!.setOnCompletionListener {
                it.stop()
                it.release()
            }
            soundUri = Uri.parse("android.resource://" + context!!.applicationContext.packageName + "/" + R.raw.azan_3)
        } else if (tone == 3) {
            mediaPlayer = MediaPlayer.create(context, R.raw.azan_4)
            mediaPlayer!!.start()
            mediaPlayer!!.setOnCompletionListener {
                it.stop()
                it.release()
            }
            soundUri = Uri.parse("android.resource://" + context!!.applicationContext.packageName + "/" + R.raw.azan_4)
        }
    }

    companion object {
        /**
         * Shared by every receiver instance, so it holds the most recently started player; each
         * player releases itself in its completion listener.
         */
        var mediaPlayer: MediaPlayer? = null
        const val NOTIFICATION_CHANNEL_ID = "10001"

    }
}
