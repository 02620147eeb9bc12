/*
 * Tests the cast plugin through the bridge. A session is started by picking the first row of the
 * androidx media route chooser dialog that requestSession shows. JUnit makes a new instance for
 * each test method, so each test gets its own AppHost, and each test begins by ending any session
 * the shared CastContext still holds.
 */
package com.welnonor

import android.os.Looper
import android.widget.ListView
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CastPluginTest {
    private val host = AppHost()
    /**
     * A getter, so the session manager is looked up on each use rather than kept.
     */
    private val sessionManager get() = CastContext.getSharedInstance(host.app).sessionManager

    /**
     * Ends any session an earlier test left, so every test starts with no session.
     */
    @Before
    fun noSession() = sessionManager.endCurrentSession(true)

    private fun chooser(): MediaRouteChooserDialog {
        // The safe cast gives null for any other dialog, and a chooser that is not showing yet is
        // skipped, so await keeps running the looper.
        val dialog = host.await("device chooser") { (ShadowDialog.getLatestDialog() as? MediaRouteChooserDialog)?.takeIf { it.isShowing } }
        // Moves the main looper's clock on by a second, so updates the chooser posts with a delay
        // have run before its list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return dialog
    }

    private fun choose(dialog: MediaRouteChooserDialog) {
        val list = dialog.findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)!!
        // Builds row 0's view from the adapter and clicks it, which picks the first route as a tap
        // would.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
    }

    private fun startSession() {
        val call = host.post("CastPlugin", "requestSession")
        choose(chooser())
        // Waits for requestSession's answer, so the session exists before the test goes on.
        host.answerTo(call)
    }

    @Test
    fun requestSessionResolvesWithTheChosenDeviceAndRejectsWhenCancelled() {
        val started = host.post("CastPlugin", "addListener", """{"eventName":"onSessionStarted"}""")
        val call = host.post("CastPlugin", "requestSession")
        choose(chooser())
        assertTrue(host.answerTo(call).contains(""""success":true,"data":{"deviceName":"Living Room TV"}"""))
        // The listener was added before the session started, so its kept callback receives the
        // start event.
        assertTrue(host.answerTo(started).contains(""""data":{"sessionId":"""))

        sessionManager.endCurrentSession(true)
        val cancelled = host.post("CastPlugin", "requestSession")
        // Cancelling the chooser rejects the pending requestSession with the message "cancelled".
        chooser().cancel()
        assertTrue(host.answerTo(cancelled).contains(""""error":{"message":"cancelled"}"""))
    }

    @Test
    fun loadedMediaIsPlayedPausedResumedAndSeekedOnTheReceiver() {
        startSession()
        // trimMargin strips the leading "|" from the second line, so the JSON reads as one object.
        val load = """{"contentId":"https://example.com/a.m3u8","streamType":"buffered","streamDuration":3600,"startTime":90,
            |"title":"T","subtitle":"S","poster":"https://example.com/p.jpg"}""".trimMargin()
        assertTrue(host.call("CastPlugin", "loadMedia", load).contains(""""success":true"""))
        val client = sessionManager.currentCastSession!!.remoteMediaClient
        assertEquals("https://example.com/a.m3u8", client.mediaInfo!!.contentId)
        // Times cross the bridge in seconds and reach the receiver in milliseconds: streamDuration
        // 3600 becomes 3600000, and startTime 90 comes back from getCurrentTime as 90.
        assertEquals(3600000L, client.mediaInfo!!.streamDuration)
        assertTrue(host.call("CastPlugin", "getCurrentTime").contains(""""data":{"value":90}"""))

        assertTrue(host.call("CastPlugin", "pause").contains(""""success":true"""))
        assertTrue(host.call("CastPlugin", "seek", """{"position":75}""").contains(""""success":true"""))
        // A seek to 75 while paused gives 75000 ms on the client, and getCurrentTime after resume
        // reports 75.
        assertEquals(75000L, client.approximateStreamPosition)
        assertTrue(host.call("CastPlugin", "resume").contains(""""success":true"""))
        assertTrue(host.call("CastPlugin", "getCurrentTime").contains(""""data":{"value":75}"""))
    }

    @Test
    fun stopEndsTheSessionAndThePageHearsIt() {
        startSession()
        val ended = host.post("CastPlugin", "addListener", """{"eventName":"onSessionEnded"}""")
        assertTrue(host.call("CastPlugin", "stop").contains(""""success":true"""))
        // A session ended by stop is reported with errorCode 0.
        assertTrue(host.answerTo(ended).contains(""""data":{"errorCode":0}"""))
        assertNull(sessionManager.currentCastSession)
    }

    @Test
    fun callsWithoutContentSessionOrPositionAreRejected() {
        // Content is checked before the session: the second call has content but no session,
        // because noSession ended it, and fails on the session.
        assertTrue(host.call("CastPlugin", "loadMedia").contains(""""message":"Missing content""""))
        assertTrue(host.call("CastPlugin", "loadMedia", """{"contentId":"https://example.com/a.m3u8"}""").contains(""""message":"No active cast session""""))
        assertTrue(host.call("CastPlugin", "seek").contains(""""message":"Missing seek position""""))
    }
}
