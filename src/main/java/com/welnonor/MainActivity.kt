/*
 * Registers the app's native plugins with the Capacitor bridge, then lets the base activity build
 * that bridge. Service-worker fetches are routed to the bridge's local server, so they are
 * answered the same way as the page's own requests.
 */
package com.welnonor

import android.os.Bundle
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.getcapacitor.BridgeActivity
import com.welnonor.plugins.AudioSessionPlugin
import com.welnonor.plugins.CastPlugin
import com.welnonor.plugins.FirebasePushPlugin
import com.welnonor.plugins.ScreenOrientationPlugin
import com.welnonor.plugins.subscriptions.AppSubscriptionPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before super.onCreate, because the base activity builds the
        // bridge there from the registered list.
        registerPlugin(AppSubscriptionPlugin::class.java)
        registerPlugin(ScreenOrientationPlugin::class.java)
        registerPlugin(CastPlugin::class.java)
        registerPlugin(AudioSessionPlugin::class.java)
        registerPlugin(FirebasePushPlugin::class.java)
        val serviceWorkerController = ServiceWorkerController.getInstance()
        serviceWorkerController.setServiceWorkerClient(object : ServiceWorkerClient() {
            override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                // bridge is only read when a service-worker request arrives, and by then
                // super.onCreate has already set it.
                return bridge.localServer.shouldInterceptRequest(request)
            }
        })
        super.onCreate(savedInstanceState)
    }
}
