/*
 * Checks what MainActivity sets up at start: the bridge with its five plugins by name, the
 * service-worker client it registers, the orientation plugin's effect on the activity, and the
 * push plugin's argument check. The service-worker client is reached through
 * ShadowServiceWorkerController and called directly, as WebView would call it.
 */
package com.welnonor

import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    @Test
    fun startBuildsTheBridgeWithTheFivePluginsAndRoutesServiceWorkerRequestsToTheLocalServer() {
        for (name in listOf("AppSubscriptionPlugin", "ScreenOrientationPlugin", "CastPlugin", "AudioSession", "FirebasePushPlugin")) {
            assertNotNull(name, host.activity.bridge.getPlugin(name))
        }
        assertTrue(host.call("CastPlugin", "ping").contains(""""success":true,"data":{"message":"pong"}"""))

        // getInstance gives the shadow's Controller here, and client is what the app set on it;
        // the !! fails the test if the app set none.
        val client = (ServiceWorkerController.getInstance() as ShadowServiceWorkerController.Controller).client!!
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        val response = client.shouldInterceptRequest(request)!!
        assertEquals("text/html", response.mimeType)
        // readBytes drains the response stream, and String decodes the bytes as UTF-8.
        assertTrue(String(response.data.readBytes()).contains("<title>App</title>"))
    }

    @Test
    fun screenOrientationLocksToUserLandscapeAndRestoresTheOrientationAtLoad() {
        val atLoad = host.activity.requestedOrientation
        host.call("ScreenOrientationPlugin", "lockToFullscreenVideo")
        // The orientation is changed on the main thread, so queued work is run before
        // requestedOrientation is read.
        host.runMainLooper()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, host.activity.requestedOrientation)
        host.call("ScreenOrientationPlugin", "restore")
        host.runMainLooper()
        assertEquals(atLoad, host.activity.requestedOrientation)
    }

    @Test
    fun trackPushOpenedNeedsData() {
        // With a data object the call succeeds; without one it is rejected with exactly this
        // message.
        assertTrue(host.call("FirebasePushPlugin", "trackPushOpened", """{"data":{"id":"42"}}""").contains(""""success":true"""))
        assertTrue(
            host.call("FirebasePushPlugin", "trackPushOpened")
                .contains(""""success":false,"error":{"message":"Required parameter: data"}""")
        )
    }
}
