/*
 * Exposes Google Cast control to JavaScript: load() obtains the shared CastContext and attaches
 * SessionListener to its session manager, requestSession shows a device picker, and the media
 * methods act on the current session's RemoteMediaClient. castContext stays null when setup fails,
 * so methods that check it reject with "CastContext not initialized". pause, resume and seek do
 * not check it and instead reject with "No active cast session" whenever no session or client
 * exists. Work that touches Cast objects runs on the UI thread through activity.runOnUiThread.
 * Times cross the bridge in seconds and are converted to milliseconds for Cast.
 */
package com.welnonor.plugins

import android.net.Uri
import android.util.Log
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaRouteSelector
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.images.WebImage
import java.util.concurrent.TimeUnit

/**
 * Cast Plugin for Android
 * Handles Google Cast functionality via Capacitor
 */
@CapacitorPlugin(name = "CastPlugin")
class CastPlugin : Plugin() {
  /**
   * Assigned in load(); it stays null before then, or if getSharedInstance threw.
   */
  var castContext: CastContext? = null

  init {
    android.util.Log.d("CastPlugin", "CastPlugin class initialized (init block)")
  }

  /**
   * Lazy cast session access - only access when needed, with null safety
   */
  private fun getMediaClient(): RemoteMediaClient? {
    // Any null link (no context, no session, no client) collapses the whole chain to null, so
    // callers can reject instead of throwing.
    return castContext?.sessionManager?.currentCastSession?.remoteMediaClient
  }

  override fun load() {
    android.util.Log.d("CastPlugin", "CastPlugin load() called")

    // Wrap super.load() in try-catch
    try {
      super.load()
      android.util.Log.d("CastPlugin", "super.load() completed")
    } catch (e: Exception) {
      android.util.Log.e("CastPlugin", "super.load() failed", e)
    }

    // A failure here is logged rather than rethrown, so the plugin still loads and each method
    // reports the missing context per call.
    try {
      castContext = CastContext.getSharedInstance(context)
      android.util.Log.d("CastPlugin", "CastContext.getSharedInstance() succeeded")

      // SessionListener is a single shared object, so session events from the manager reach
      // whichever callbacks were last assigned to it.
      castContext?.sessionManager?.addSessionManagerListener(SessionListener)

      // Forward session events to JavaScript listeners
      SessionListener.notifyListeners = { event, data ->
        notifyListeners(event, data)
      }
      android.util.Log.d("CastPlugin", "CastContext initialized successfully")
    } catch (e: Exception) {
      android.util.Log.e("CastPlugin", "Failed to initialize CastContext", e)
    }
  }

  /**
   * Debug method to verify plugin is responding
   */
  @PluginMethod
  fun ping(call: PluginCall) {
    android.util.Log.d("CastPlugin", "ping() called - plugin is responding!")
    val ret = JSObject()
    ret.put("message", "pong")
    call.resolve(ret)
  }

  /**
   * Request a Cast session by showing the Cast device picker
   */
  @PluginMethod
  fun requestSession(call: PluginCall) {
    if (castContext == null) {
      call.reject("CastContext not initialized")
      return
    }

    // These handlers are stored on the shared SessionListener, so each requestSession replaces the
    // handlers set by the previous call.
    SessionListener.onStartSuccessCallback = {
      val result = JSObject()
      result.put("deviceName", castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName)
      call.resolve(result)
    }

    SessionListener.onStartFailCallback = {
      call.reject("failed")
    }

    activity.runOnUiThread {
      // Restricts the picker to routes that support the same receiver application ID configured in
      // CastOptionsProvider.
      val mediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(
          CastMediaControlIntent.categoryForCast("CC1AD845")
        )
        .build()

      val dialog = MediaRouteChooserDialog(context)
      dialog.routeSelector = mediaRouteSelector
      dialog.setCanceledOnTouchOutside(true)
      // Cancelling the picker (back, or a touch outside it) rejects with "cancelled"; choosing a
      // device resolves only through onStartSuccessCallback.
      dialog.setOnCancelListener { call.reject("cancelled") }
      dialog.show()
    }
  }

  /**
   * Load media to the Cast receiver
   * Expected options:
   * - contentId (required)
   * - streamType: "live" | "buffered" (optional)
   * - streamDuration (optional)
   * - autoplay (optional, default: true)
   * - startTime (optional)
   * - title (optional)
   * - subtitle (optional)
   * - poster (optional)
   */
  @PluginMethod
  fun loadMedia(call: PluginCall) {
    android.util.Log.d("CastPlugin", "loadMedia() called")

    if (!call.hasOption("contentId")) {
      call.reject("Missing content")
      return
    }

    if (castContext == null) {
      call.reject("CastContext not initialized")
      return
    }

    try {
      val contentId = call.getString("contentId")!!
      val shouldAutoplay = call.getBoolean("autoplay", true)!!
      // The number may arrive as either an int or a long, so getInt is tried before getLong. If
      // both are absent the value is null and no start time is set.
      val startTime = call.getInt("startTime")?.toLong() ?: call.getLong("startTime")
      val streamDuration = call.getInt("streamDuration")?.toLong() ?: call.getLong("streamDuration")
      val title = call.getString("title")
      val subtitle = call.getString("subtitle")
      val poster = call.getString("poster")

      android.util.Log.d("CastPlugin", "loadMedia() contentId: $contentId, autoplay: $shouldAutoplay")

      val streamTypeString = call.getString("streamType")
      // Any other value, including a missing streamType, yields STREAM_TYPE_NONE.
      val streamType = when (streamTypeString) {
        "live" -> MediaInfo.STREAM_TYPE_LIVE
        "buffered" -> MediaInfo.STREAM_TYPE_BUFFERED
        else -> MediaInfo.STREAM_TYPE_NONE
      }

      //Build MediaInfo
      val mediaInfoBuilder = MediaInfo.Builder(contentId)
        .setStreamType(streamType)

      streamDuration?.let {
        // Duration is given in seconds; for example, 3600 becomes 3600000 ms.
        mediaInfoBuilder.setStreamDuration(TimeUnit.SECONDS.toMillis(it))
      }

      // Add metadata if provided
      if (title != null || subtitle != null) {
        // Metadata is attached only when a title or subtitle is present, so a poster given alone
        // is never sent.
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)

        title?.let {
          metadata.putString(MediaMetadata.KEY_TITLE, it)
        }

        subtitle?.let {
          metadata.putString(MediaMetadata.KEY_SUBTITLE, it)
        }

        poster?.let {
          // A poster URL that fails to parse is logged and skipped, and the load still goes ahead
          // without an image.
          try {
            metadata.addImage(WebImage(Uri.parse(it)))
          } catch (e: Exception) {
            android.util.Log.e("CastPlugin", "Failed to parse poster URL", e)
          }
        }

        mediaInfoBuilder.setMetadata(metadata)
      }

      val mediaInfo = mediaInfoBuilder.build()

      //Build MediaLoadRequestData
      val mediaLoadRequestDataBuilder = MediaLoadRequestData.Builder()
        .setMediaInfo(mediaInfo)
        .setAutoplay(shouldAutoplay)

      startTime?.let {
        // Seconds to milliseconds; for example, startTime 90 starts playback at 90000 ms.
        mediaLoadRequestDataBuilder.setCurrentTime(TimeUnit.SECONDS.toMillis(it))
      }

      val mediaLoadRequestData = mediaLoadRequestDataBuilder.build()

      // Load media on main thread
      activity.runOnUiThread {
        try {
          // The session is looked up on the UI thread when the request is sent, so it reflects any
          // session started or ended after the options were read.
          val remoteMediaClient = castContext?.sessionManager?.currentCastSession?.remoteMediaClient

          if (remoteMediaClient == null) {
            android.util.Log.e("CastPlugin", "RemoteMediaClient is null")
            call.reject("No active cast session")
            return@runOnUiThread
          }

          android.util.Log.d("CastPlugin", "Loading media on RemoteMediaClient...")

          // Fire-and-forget - don't wait for result
          remoteMediaClient.load(mediaLoadRequestData)

          android.util.Log.d("CastPlugin", "Media load initiated successfully")

          // Resolve immediately - don't wait for receiver response
          call.resolve()
        } catch (e: Exception) {
          android.util.Log.e("CastPlugin", "Error loading media", e)
          call.reject("Failed to load media: ${e.message}")
        }
      }
    } catch (e: Exception) {
      // Catches errors raised while reading options or building the request, before anything
      // reaches the UI thread.
      android.util.Log.e("CastPlugin", "Error in loadMedia", e)
      call.reject("Error preparing media: ${e.message}")
    }
  }

  /**
   * Pause media on the receiver
   */
  @PluginMethod
  fun pause(call: PluginCall) {
    activity.runOnUiThread {
      try {
        val remoteMediaClient = getMediaClient()

        if (remoteMediaClient == null) {
          call.reject("No active cast session")
          return@runOnUiThread
        }

        remoteMediaClient.pause().setResultCallback(
          object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
              // Resolves only when the returned status equals RESULT_SUCCESS; otherwise it rejects
              // with the media error text, which may be null.
              if (result.status == Status.RESULT_SUCCESS) {
                call.resolve()
              } else {
                call.reject(result.mediaError?.toString())
              }
            }
          }
        )
      } catch (e: Exception) {
        call.reject(e.message)
      }
    }
  }

  /**
   * Resume media on the receiver
   */
  @PluginMethod
  fun resume(call: PluginCall) {
    activity.runOnUiThread {
      try {
        val remoteMediaClient = getMediaClient()

        if (remoteMediaClient == null) {
          call.reject("No active cast session")
          return@runOnUiThread
        }

        // Same result handling as pause: success resolves, and anything else rejects with the
        // media error text.
        remoteMediaClient.play().setResultCallback(
          object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
              if (result.status == Status.RESULT_SUCCESS) {
                call.resolve()
              } else {
                call.reject(result.mediaError?.toString())
              }
            }
          }
        )
      } catch (e: Exception) {
        call.reject(e.message)
      }
    }
  }

  /**
   * Stop media and end the cast session
   */
  @PluginMethod
  fun stop(call: PluginCall) {
    if (castContext == null) {
      call.reject("CastContext not initialized")
      return
    }

    activity.runOnUiThread {
      try {
        // Passing true also asks the receiver to stop casting, rather than only disconnecting this
        // sender.
        castContext?.sessionManager?.endCurrentSession(true)
        // Resolves right after requesting the end, without waiting for the session to close.
        call.resolve()
      } catch (e: Exception) {
        call.reject(e.message)
      }
    }
  }

  /**
   * Get current playback position
   */
  @PluginMethod
  fun getCurrentTime(call: PluginCall) {
    if (castContext == null) {
      call.reject("CastContext not initialized")
      return
    }

    activity.runOnUiThread {
      try {
        // Long division truncates: 12345 ms becomes 12. With no session or client the chain yields
        // null, and that null is resolved as value.
        val approximateStreamPosition = castContext?.sessionManager
          ?.currentCastSession
          ?.remoteMediaClient
          ?.approximateStreamPosition
          ?.let { it / 1000 } // Convert milliseconds to seconds

        val result = JSObject()
        result.put("value", approximateStreamPosition)
        call.resolve(result)
      } catch (e: Exception) {
        call.reject(e.message)
      }
    }
  }

  /**
   * Seek to a position in the media
   */
  @PluginMethod
  fun seek(call: PluginCall) {
    // Uses the same int-then-long lookup as loadMedia. Position is in seconds; for example, 30
    // seeks to 30000 ms.
    val position = call.getInt("position")?.toLong() ?: call.getLong("position")
    if (position == null) {
      call.reject("Missing seek position")
      return
    }

    val seekOptions = MediaSeekOptions.Builder()
      .setPosition(TimeUnit.SECONDS.toMillis(position))
      .build()

    activity.runOnUiThread {
      try {
        val remoteMediaClient = getMediaClient()

        if (remoteMediaClient == null) {
          call.reject("No active cast session")
          return@runOnUiThread
        }

        // Resolves only on RESULT_SUCCESS, matching pause and resume.
        remoteMediaClient.seek(seekOptions).setResultCallback(
          object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
              if (result.status == Status.RESULT_SUCCESS) {
                call.resolve()
              } else {
                call.reject(result.mediaError?.toString())
              }
            }
          }
        )
      } catch (e: Exception) {
        call.reject(e.message)
      }
    }
  }
}
