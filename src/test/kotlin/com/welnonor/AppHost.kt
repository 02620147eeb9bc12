/*
 * Everything runs on the test thread. Plugin methods answer on the bridge's thread, but their
 * scripts reach the WebView only when the main looper runs, so answers grows only inside
 * runMainLooper and the methods that call it (await, call, answerTo). The service binding is
 * registered before the activity is built, so a bind made while the activity starts already finds
 * it. Use one AppHost per test: its init builds the activity.
 */
package com.welnonor

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import com.getcapacitor.MessageHandler
import com.welnonor.services.AudioPlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Starts MainActivity as Android would and talks to its bridge as the page does: each call is posted to the
 * WebView's androidBridge interface, and every script the bridge evaluates in the WebView is kept in [answers].
 * It also does Android's part for AudioPlaybackService: the intents the app starts it with are delivered to
 * the service, and bindService gets the service's binder.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Created but never started through a controller; runMainLooper hands it each start intent
     * directly.
     */
    val audioService = Robolectric.buildService(AudioPlaybackService::class.java).create()
    val activity: MainActivity
    val answers = mutableListOf<String>()
    private var lastCallbackId = 0
    /**
     * Numbers deliveries 1, 2, 3 and so on, as Android numbers each start of a service.
     */
    private var startId = 0

    init {
        // Robolectric resets the platform's media router between tests, but not androidx's router built on it.
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        // Gives ShadowWebView a current WebView package, with a version, for any code that asks
        // which WebView is installed.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "130.0" })
        val serviceIntent = Intent(app, AudioPlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, AudioPlaybackService::class.java), audioService.get().onBind(serviceIntent)
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    val webView get() = activity.bridge.webView

    /** Posts a call as the page does and gives its callback id. */
    fun post(pluginId: String, methodName: String, options: String = "{}"): String {
        val callbackId = (++lastCallbackId).toString()
        // options is pasted in raw, so it must already be JSON text; the default is an empty
        // object. Callback ids run "1", "2", … for each host.
        send("""{"callbackId":"$callbackId","pluginId":"$pluginId","methodName":"$methodName","options":$options,"type":"message"}""")
        return callbackId
    }

    /**
     * Calls the bridge's JavaScript interface just as the page would; the message is not checked
     * here.
     */
    fun send(message: String) = (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message)

    /** Posts a call and waits for the bridge's answer to it. */
    fun call(pluginId: String, methodName: String, options: String = "{}") = answerTo(post(pluginId, methodName, options))

    fun answerTo(callbackId: String) = await("an answer to call $callbackId") {
        // Matches on the quoted pair, so id 1 never matches an answer to id 12, because the
        // closing quote is part of the pattern. lastOrNull picks the newest answer, since a kept
        // callback such as a listener can be answered many times.
        answers.lastOrNull { "\"callbackId\":\"$callbackId\"" in it }
    }

    /** Runs the main looper until [found] gives a value, 30 s at most: plugin methods run on the bridge's thread. */
    fun <T> await(what: String, found: () -> T?): T {
        // 3000 rounds, each sleeping 10 ms, give the 30 seconds, not counting the looper work
        // itself.
        repeat(3000) {
            runMainLooper()
            // Returns from await itself: repeat is inline, so this is a non-local return.
            found()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No $what; answers: $answers")
    }

    /** Runs what is due on the main looper, keeping each script evaluated and delivering each service start. */
    fun runMainLooper() {
        val looper = shadowOf(Looper.getMainLooper())
        // Repeats until no started service is pending, because delivering onStartCommand can queue
        // more main-looper work and more starts.
        do {
            while (!looper.isIdle) {
                looper.runOneTask()
                // Only the last evaluated script is visible, so it is read after every single
                // task; running several tasks first would lose all but the last. The identity
                // check !== keeps a task that evaluated nothing new from adding the same string
                // again.
                val script = shadowOf(webView).lastEvaluatedJavascript
                if (script != null && answers.lastOrNull() !== script) answers += script
            }
            // As Android does, without idling the looper (a ServiceController would, and scripts would go unseen).
            val intent = shadowOf(app).nextStartedService?.also { audioService.get().onStartCommand(it, 0, ++startId) }
        } while (intent != null)
    }
}
