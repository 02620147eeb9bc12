/*
 * Replaces the static ServiceWorkerController.getInstance with a Controller made on first use and
 * kept in the companion, so every caller in a test gets the same one and a test can read the
 * client the app set. The @Resetter clears it between tests, so a client never carries over from
 * one test to the next.
 */
package com.welnonor

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * What Robolectric lacks as host: a ServiceWorkerController (it has no WebView provider). It keeps the client
 * that the app sets, so that a service-worker request can be handed to it.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    class Controller : ServiceWorkerController() {
        var client: ServiceWorkerClient? = null

        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()

        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
            this.client = client
        }
    }

    companion object {
        private var controller: Controller? = null

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller ?: Controller().also { controller = it }

        @JvmStatic
        @Resetter
        fun reset() {
            controller = null
        }
    }
}
