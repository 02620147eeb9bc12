/*
 * Lines are sent one at a time, and each waits for its own answer before the next is sent, so the
 * output follows the order of the file. Scripts the app evaluated while starting are skipped by
 * counting them first. Each line must be a JSON object with a callbackId, or JSONObject throws.
 */
package com.welnonor

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the app under Robolectric, posts each line of the calls file named by -Dcalls (a JSON message
 * as the page sends it) to the WebView's androidBridge, and prints each answer the bridge evaluates in the WebView.
 * Not a test: `mvn test` leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        val host = AppHost()
        val printed = host.answers.size
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            host.send(line)
            host.answerTo(JSONObject(line).getString("callbackId"))
        }
        host.answers.drop(printed).forEach(::println)
    }
}
