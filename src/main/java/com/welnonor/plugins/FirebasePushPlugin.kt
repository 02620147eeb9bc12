package com.welnonor.plugins

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Firebase Push Notification Plugin
 *
 * Receives push notification events from JavaScript.
 */
@CapacitorPlugin(name = "FirebasePushPlugin")
class FirebasePushPlugin : Plugin() {

    /**
     * Track push notification opened/received event.
     *
     * Rejects when no data object is given, otherwise resolves.
     *
     * @param call PluginCall with a data object
     */
    @PluginMethod
    fun trackPushOpened(call: PluginCall) {
        val data = call.getObject("data")
        // Only the presence of data is checked; nothing in it is read or sent anywhere by this
        // method.
        if (data == null) {
            call.reject("Required parameter: data")
            return
        }

        call.resolve()
    }
}
