/*
 * The service is started and bound at once. The plugin binds to get a handle to it, while start
 * intents move it into and out of the foreground. Because onStartCommand returns START_NOT_STICKY,
 * Android does not restart the service after its process is killed. An intent with no action, or
 * with any other action, changes nothing.
 */
package com.welnonor.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.welnonor.R

/**
 * Keeps the app's audio playing in the background: started with ACTION_PLAY it runs in the foreground
 * with an ongoing media-playback notification; ACTION_STOP takes it out of the foreground and stops it.
 * AudioSessionPlugin binds to it through LocalBinder.
 */
class AudioPlaybackService : Service() {
    /**
     * Returns the service object itself, so the binder is only of use to a caller in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): AudioPlaybackService = this@AudioPlaybackService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> startInForeground()
            ACTION_STOP -> {
                // STOP_FOREGROUND_REMOVE also removes the notification; AudioSessionPluginTest
                // expects none left after focus is abandoned.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        // Creating a channel whose id already exists does not add a second one, so every
        // ACTION_PLAY can run this again.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOngoing(true)
            .build()
        // The three-argument startForeground, taking a service type, exists only from API 29 (Q),
        // so older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val ACTION_PLAY = "com.welnonor.action.PLAY"
        const val ACTION_STOP = "com.welnonor.action.STOP"
        private const val CHANNEL_ID = "audio_playback"
        /**
         * A fixed id means a repeated ACTION_PLAY updates the one notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 1
    }
}
