/*
 * Stand-in for the Google Cast framework (com.google.android.gms.cast.framework), which needs Google
 * Play services and a Cast device on the network: only what the app calls. It stands in for one Cast
 * device, published to androidx MediaRouter as a route under the receiver's Cast category; selecting
 * that route starts a CastSession on it.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""
        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun build() = CastOptions(receiverApplicationId)
    }
}

abstract class SessionProvider

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

open class Session(val sessionId: String)

class CastSession(sessionId: String, val castDevice: CastDevice) : Session(sessionId) {
    val remoteMediaClient = RemoteMediaClient()
}

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, errorCode: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, errorCode: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, errorCode: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor(private val router: MediaRouter) {
    private val listeners = mutableListOf<SessionManagerListener<Session>>()
    private var sessionCount = 0

    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(listener: SessionManagerListener<Session>) {
        if (listener !in listeners) listeners += listener
    }

    internal fun startSession(device: CastDevice) {
        // Starting completes at once with no receiver to launch, so onSessionStarted follows
        // onSessionStarting synchronously and the start never fails, whereas the Cast framework
        // reports these asynchronously and can call onSessionStartFailed.
        val session = CastSession("session-${++sessionCount}", device)
        listeners.forEach { it.onSessionStarting(session) }
        currentCastSession = session
        listeners.forEach { it.onSessionStarted(session, session.sessionId) }
    }

    fun endCurrentSession(stopCasting: Boolean) {
        if (endSession()) {
            router.unselect(if (stopCasting) MediaRouter.UNSELECT_REASON_STOPPED else MediaRouter.UNSELECT_REASON_DISCONNECTED)
        }
    }

    /** Ends the current session, if any, and tells the listeners; the route is left to the caller. */
    internal fun endSession(): Boolean {
        val session = currentCastSession ?: return false
        listeners.forEach { it.onSessionEnding(session) }
        currentCastSession = null
        // The error code is always 0 here, and no session is ever suspended or resumed, unlike in
        // the Cast framework.
        listeners.forEach { it.onSessionEnded(session, 0) }
        return true
    }
}

/** The one Cast device on the network, as a route that MediaRouter lists for the receiver's category. */
private class DeviceRouteProvider(context: Context, category: String, private val sessionManager: SessionManager) :
    MediaRouteProvider(context) {
    /**
     * One fixed device stands in for the devices the Cast framework discovers on the network.
     */
    private val device = CastDevice("Living Room TV")

    init {
        val route = MediaRouteDescriptor.Builder(ROUTE_ID, device.friendlyName)
            .addControlFilter(IntentFilter().apply { addCategory(category) })
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .build()
        descriptor = MediaRouteProviderDescriptor.Builder().addRoute(route).build()
    }

    override fun onCreateRouteController(routeId: String): RouteController = object : RouteController() {
        override fun onSelect() = sessionManager.startSession(device)

        override fun onUnselect(reason: Int) {
            sessionManager.endSession()
        }
    }

    companion object {
        const val ROUTE_ID = "cast-device-1"
    }
}

class CastContext private constructor(private val context: Context, castOptions: CastOptions) {
    private val router = MediaRouter.getInstance(context)
    val sessionManager = SessionManager(router)

    init {
        router.addProvider(
            DeviceRouteProvider(context, CastMediaControlIntent.categoryForCast(castOptions.receiverApplicationId), sessionManager)
        )
    }

    companion object {
        private const val OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var sharedInstance: CastContext? = null

        /** One CastContext for the application, with the options of the provider that the manifest names. */
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            sharedInstance?.takeIf { it.context === app }?.let { return it }
            val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            val providerName = metaData?.getString(OPTIONS_PROVIDER)
                ?: throw IllegalStateException("The manifest names no $OPTIONS_PROVIDER")
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(app, provider.getCastOptions(app)).also { sharedInstance = it }
        }
    }
}
