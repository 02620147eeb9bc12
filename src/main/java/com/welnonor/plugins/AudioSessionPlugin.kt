package com.welnonor.plugins

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.welnonor.services.AudioPlaybackService

/**
 * AudioSession Capacitor Plugin
 *
 * Bridges JavaScript to the AudioPlaybackService for foreground service management.
 * Registered manually in MainActivity.onCreate() before super.onCreate().
 *
 * Methods:
 * - requestAudioFocus: Start the audio foreground service and bind to it
 * - abandonAudioFocus: Stop the foreground service and unbind from it
 * - acquireWakeLock: Resolves without further action
 * - releaseWakeLock: Resolves without further action
 */
@CapacitorPlugin(name = "AudioSession")
class AudioSessionPlugin : Plugin() {

  private var audioService: AudioPlaybackService? = null
  private var isServiceBound = false

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      // Assumes the binder is AudioPlaybackService.LocalBinder from this process; any other binder
      // type throws ClassCastException.
      val binder = service as AudioPlaybackService.LocalBinder
      audioService = binder.getService()
      isServiceBound = true
    }

    // Runs only when the connection is lost; an explicit unbindService never calls this, so the
    // unbind sites reset the flag themselves.
    override fun onServiceDisconnected(name: ComponentName?) {
      audioService = null
      isServiceBound = false
    }
  }

  @PluginMethod
  fun requestAudioFocus(call: PluginCall) {
    try {
      // Start the foreground service
      val serviceIntent = Intent(context, AudioPlaybackService::class.java).apply {
        action = "com.welnonor.action.PLAY"
      }
      // After startForegroundService the service has to call startForeground within a few seconds,
      // or the system stops the app.
      context.startForegroundService(serviceIntent)

      // Bind to the service
      if (!isServiceBound) {
        // The flag turns true as soon as the bind is requested, so an unbind before
        // onServiceConnected fires still releases it.
        val bindIntent = Intent(context, AudioPlaybackService::class.java)
        isServiceBound = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
      }

      call.resolve()
    } catch (e: Exception) {
      Log.e("AudioSession", "Error starting service: ${e.message}", e)
      call.reject("Failed to start audio service: ${e.message}")
    }
  }

  @PluginMethod
  fun abandonAudioFocus(call: PluginCall) {
    try {
      // Stop the foreground service
      val serviceIntent = Intent(context, AudioPlaybackService::class.java).apply {
        action = "com.welnonor.action.STOP"
      }
      // The stop is requested by sending the STOP action to the service, not by calling
      // stopService.
      context.startService(serviceIntent)

      // Unbind from the service
      if (isServiceBound) {
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag check.
        context.unbindService(serviceConnection)
        isServiceBound = false
      }

      call.resolve()
    } catch (e: Exception) {
      Log.e("AudioSession", "Error stopping service: ${e.message}", e)
      call.reject("Failed to stop audio service: ${e.message}")
    }
  }

  /**
   * Kept for API compatibility; resolves immediately
   */
  @PluginMethod
  fun acquireWakeLock(call: PluginCall) {
    call.resolve()
  }

  /**
   * Kept for API compatibility; resolves immediately
   */
  @PluginMethod
  fun releaseWakeLock(call: PluginCall) {
    call.resolve()
  }

  override fun handleOnDestroy() {
    // Unbind on teardown so the connection does not outlive the plugin; the flag prevents a second
    // unbind.
    if (isServiceBound) {
      context.unbindService(serviceConnection)
      isServiceBound = false
    }
    super.handleOnDestroy()
  }
}
