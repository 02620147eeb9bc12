package com.welnonor.plugins

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Options provider for Google Cast
 * Configures the CastContext with the receiver app ID
 */
class CastOptionsProvider : OptionsProvider {
  /**
   * The Cast framework calls this when CastContext is first created. This receiver ID must match
   * the one in CastPlugin.requestSession.
   */
  override fun getCastOptions(context: Context): CastOptions {
    // Receiver application ID
    val receiverApplicationId = "CC1AD845"

    return CastOptions.Builder()
      .setReceiverApplicationId(receiverApplicationId)
      .build()
  }

  override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
    return null
  }
}
