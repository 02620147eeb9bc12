/*
 * Stand-in for the Google Cast SDK's media types (com.google.android.gms.cast), which need Google Play
 * services and a Cast device: only what the app calls.
 */
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

object CastMediaControlIntent {
    fun categoryForCast(applicationId: String) = "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}

class CastDevice(val friendlyName: String)

data class MediaError(val reason: String)

class MediaMetadata(val mediaType: Int) {
    val strings = mutableMapOf<String, String>()
    val images = mutableListOf<WebImage>()

    /**
     * Stores a string under any key, unlike the Cast SDK's MediaMetadata, which throws
     * IllegalArgumentException for a key that is not a string field.
     */
    fun putString(key: String, value: String) {
        strings[key] = value
    }

    fun addImage(image: WebImage) {
        images += image
    }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
    }
}

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val streamDuration: Long,
    val metadata: MediaMetadata?
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_NONE
        private var streamDuration = -1L
        private var metadata: MediaMetadata? = null
        fun setStreamType(streamType: Int) = apply { this.streamType = streamType }
        fun setStreamDuration(duration: Long) = apply { streamDuration = duration }
        fun setMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun build() = MediaInfo(contentId, streamType, streamDuration, metadata)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean, val currentTime: Long) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        private var currentTime = 0L
        fun setMediaInfo(mediaInfo: MediaInfo) = apply { this.mediaInfo = mediaInfo }
        fun setAutoplay(autoplay: Boolean) = apply { this.autoplay = autoplay }
        fun setCurrentTime(positionMs: Long) = apply { currentTime = positionMs }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay, currentTime)
    }
}

class MediaSeekOptions private constructor(val position: Long) {
    class Builder {
        private var position = 0L
        fun setPosition(positionMs: Long) = apply { position = positionMs }
        fun build() = MediaSeekOptions(position)
    }
}
