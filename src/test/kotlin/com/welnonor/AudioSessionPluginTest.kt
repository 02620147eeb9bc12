/*
 * Drives AudioSession through the bridge and watches Android's side through shadows: the service's
 * foreground state, the notification manager, and the application's bound and unbound connections.
 * Each request and each abandon is made twice, which also shows that a repeat neither binds twice,
 * adds a second notification nor fails.
 */
package com.welnonor

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioSessionPluginTest {
    @Test
    fun audioFocusRunsTheServiceInTheForegroundWhileBound() {
        val host = AppHost()
        val service = shadowOf(host.audioService.get())
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        val app = shadowOf(host.app)

        for (call in 1..2) {
            assertTrue(host.call("AudioSession", "requestAudioFocus").contains(""""success":true"""))
        }
        assertNotNull(service.lastForegroundNotification)
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(1, app.boundServiceConnections.size)

        for (call in 1..2) {
            assertTrue(host.call("AudioSession", "abandonAudioFocus").contains(""""success":true"""))
        }
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, app.boundServiceConnections.size)
        assertEquals(1, app.unboundServiceConnections.size)

        for (method in listOf("acquireWakeLock", "releaseWakeLock")) {
            // Wake-lock calls only need not to fail; their answers are not required to carry
            // success:true.
            assertFalse(host.call("AudioSession", method).contains(""""success":false"""))
        }
    }

    @Test
    fun abandonBeforeTheServiceConnectsStillUnbinds() {
        val host = AppHost()
        // Both calls are posted before the main looper runs. The service connection is delivered
        // on the main looper, so it cannot have arrived when the abandon is made.
        val callbackIds = listOf(host.post("AudioSession", "requestAudioFocus"), host.post("AudioSession", "abandonAudioFocus"))
        callbackIds.forEach { assertTrue(host.answerTo(it).contains(""""success":true""")) }
        // Runs the looper once more, so a connection delivered late would show up as bound.
        host.runMainLooper()
        assertEquals(0, shadowOf(host.app).boundServiceConnections.size)
    }
}
