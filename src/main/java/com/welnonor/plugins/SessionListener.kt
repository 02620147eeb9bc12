/*
 * Singleton Cast session listener that turns each SessionManagerListener callback into a named
 * event with a JSObject payload and passes it to whatever notifyListeners function is assigned.
 * Because it is an object, the hooks are shared by every user and a new assignment replaces the
 * old one. On session start success or failure, the matching hook runs first and the event is sent
 * after it. Exceptions from hooks or the event sink are logged rather than thrown back into the
 * Cast framework.
 */
package com.welnonor.plugins

import android.util.Log
import com.getcapacitor.JSObject
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener

object SessionListener : SessionManagerListener<Session> {
    /**
     * Stays null until a caller assigns it, and while it is null every event is silently dropped.
     */
    var notifyListeners: ((String, JSObject) -> Unit)? = null
    /**
     * Default no-op lambdas let the start callbacks invoke these without null checks.
     */
    var onStartSuccessCallback: () -> Unit = {}
    var onStartFailCallback: () -> Unit = {}

    /**
     * Catches anything the sink throws so that a failing bridge cannot break the Cast callback,
     * and only logs it.
     */
    private fun safeNotify(event: String, data: JSObject) {
        try {
            notifyListeners?.invoke(event, data)
        } catch (e: Exception) {
            Log.e("CastPlugin", "Error notifying listeners for $event", e)
        }
    }

    override fun onSessionEnded(session: Session, errorCode: Int) {
        // Payload keys mirror the callback parameter names, for example errorCode here and
        // sessionId or reason elsewhere.
        val data = JSObject()
        data.put("errorCode", errorCode)
        safeNotify("onSessionEnded", data)
    }

    override fun onSessionEnding(session: Session) {
        val data = JSObject()
        safeNotify("onSessionEnding", data)
    }

    override fun onSessionResumeFailed(session: Session, errorCode: Int) {
        val data = JSObject()
        data.put("errorCode", errorCode)
        safeNotify("onSessionResumeFailed", data)
    }

    override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
        val data = JSObject()
        data.put("wasSuspended", wasSuspended)
        safeNotify("onSessionResumed", data)
    }

    override fun onSessionResuming(session: Session, sessionId: String) {
        val data = JSObject()
        data.put("sessionId", sessionId)
        safeNotify("onSessionResuming", data)
    }

    override fun onSessionStartFailed(session: Session, errorCode: Int) {
        // The hook gets its own try block, so a hook that throws still lets onSessionStartFailed
        // reach listeners.
        try {
            onStartFailCallback.invoke()
        } catch (e: Exception) {
            Log.e("CastPlugin", "Error in onStartFailCallback", e)
        }
        val data = JSObject()
        data.put("errorCode", errorCode)
        safeNotify("onSessionStartFailed", data)
    }

    override fun onSessionStarted(session: Session, sessionId: String) {
        try {
            onStartSuccessCallback.invoke()
        } catch (e: Exception) {
            Log.e("CastPlugin", "Error in onStartSuccessCallback", e)
        }
        val data = JSObject()
        data.put("sessionId", sessionId)
        safeNotify("onSessionStarted", data)
    }

    override fun onSessionStarting(session: Session) {
        val data = JSObject()
        safeNotify("onSessionStarting", data)
    }

    override fun onSessionSuspended(session: Session, reason: Int) {
        val data = JSObject()
        data.put("reason", reason)
        safeNotify("onSessionSuspended", data)
    }
}
