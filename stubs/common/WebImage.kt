/* Stand-in for Google Play services' WebImage, part of the Google Cast stand-in. */
package com.google.android.gms.common.images

import android.net.Uri

/**
 * Keeps no width or height, unlike Play services' WebImage.
 */
data class WebImage(val url: Uri)
