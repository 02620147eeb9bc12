/*
 * Capacitor plugin that switches the host activity to landscape and later returns it to the
 * orientation captured at load. Both methods post the change to the UI thread and resolve the call
 * at once, before that change has actually run.
 */
package com.welnonor.plugins

import android.content.pm.ActivityInfo
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.properties.Delegates

@CapacitorPlugin(name = "ScreenOrientationPlugin")
class ScreenOrientationPlugin : Plugin() {
    /**
     * The notNull delegate throws IllegalStateException if restore reads this before load has set
     * it.
     */
    private var defaultOrientation by Delegates.notNull<Int>()

    override fun load() {
        super.load()
        defaultOrientation = activity.requestedOrientation
    }

    @PluginMethod
    fun lockToFullscreenVideo(call: PluginCall) {
        // USER_LANDSCAPE respects the user's rotation lock
        activity.runOnUiThread {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        }
        call.resolve()
    }

    @PluginMethod
    fun restore(call: PluginCall) {
        activity.runOnUiThread {
            activity.requestedOrientation = defaultOrientation
        }
        call.resolve()
    }
}
