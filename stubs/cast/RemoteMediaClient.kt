/*
 * Stand-in for the Google Cast SDK's RemoteMediaClient: it plays the stand-in device's receiver, keeping
 * the loaded media, its position and whether it plays. Only what the app calls.
 */
package com.google.android.gms.cast.framework.media

import android.os.SystemClock
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status

class RemoteMediaClient internal constructor() {
    interface MediaChannelResult : Result {
        val mediaError: MediaError?
    }

    private class ChannelResult(override val status: Status, override val mediaError: MediaError?) : MediaChannelResult

    var mediaInfo: MediaInfo? = null
        private set
    private var positionMs = 0L
    private var playingSince: Long? = null

    /** The position in ms, moving with the clock while playing. */
    val approximateStreamPosition: Long
        get() = positionMs + (playingSince?.let { SystemClock.elapsedRealtime() - it } ?: 0L)

    /**
     * Loading always succeeds and fetches nothing, so the position keeps growing past the stream's
     * end, whereas a real receiver can fail the load and stops at the end.
     */
    fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        mediaInfo = request.mediaInfo
        positionMs = request.currentTime
        playingSince = if (request.autoplay) SystemClock.elapsedRealtime() else null
        return success()
    }

    fun pause() = withMedia {
        positionMs = approximateStreamPosition
        playingSince = null
    }

    fun play() = withMedia {
        if (playingSince == null) playingSince = SystemClock.elapsedRealtime()
    }

    fun seek(options: MediaSeekOptions) = withMedia {
        positionMs = options.position
        if (playingSince != null) playingSince = SystemClock.elapsedRealtime()
    }

    private fun withMedia(action: () -> Unit): PendingResult<MediaChannelResult> {
        if (mediaInfo == null) {
            return PendingResult(ChannelResult(Status(2100, "No media loaded"), MediaError("NO_MEDIA_LOADED")))
        }
        action()
        return success()
    }

    private fun success(): PendingResult<MediaChannelResult> = PendingResult(ChannelResult(Status.RESULT_SUCCESS, null))
}
