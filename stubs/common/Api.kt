/*
 * Stand-in for Google Play services' result types (com.google.android.gms.common.api), part of the
 * Google Cast stand-in: only what the app calls.
 */
package com.google.android.gms.common.api

import android.os.Handler
import android.os.Looper

data class Status(val statusCode: Int, val statusMessage: String? = null) {
    companion object {
        @JvmField
        val RESULT_SUCCESS = Status(0)
    }
}

interface Result {
    val status: Status
}

fun interface ResultCallback<R : Result> {
    fun onResult(result: R)
}

/** A result that is already known; the callback hears it on the main looper, as a service's answer would come. */
class PendingResult<R : Result>(private val result: R) {
    /**
     * The result is fixed at construction, whereas the Play services PendingResult waits for the
     * service's answer.
     */
    fun setResultCallback(callback: ResultCallback<in R>) {
        Handler(Looper.getMainLooper()).post { callback.onResult(result) }
    }
}
