/*
 * Turns SAP links, universal links and handler intents into handlers on the shared pending queue.
 * When a universal link names another app, its handler waits in that queue while the app loads.
 * pendingKey holds the app key when no ready main screen can load it now, and
 * NavigationHandler.runPendingActions consumes it later.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.R
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.NetworkUtil
import com.lanmetra.util.SessionUtil

/**
 * Turns links into queued handlers. SAP link: sapjt6g8p://sap/<type>?<fields> (or lanmetra://).
 * Universal link: https://sampleapp.example/<APPKEY>[/<type>?<fields>]; another app key is loaded
 * first (by the running main screen, or by MainActivity through the pending app key).
 */
object DeepLinkHandler {
    const val UNIVERSAL_LINK_HOST = "sampleapp.example"

    private var pendingKey: String? = null

    fun pendingAppKey(): String? = pendingKey

    /**
     * Returns the key and clears it in one step, so a parked key loads only once.
     */
    fun consumePending(): String? = pendingKey.also { pendingKey = null }

    fun clearPending() {
        pendingKey = null
    }

    fun handleSapUri(uri: Uri?): Boolean {
        if (!ActionHandler.isValidSapUri(uri)) return false
        val handlers = ActionHandler.createSapActionItems(uri)
        if (handlers.isEmpty()) showUnavailable() else NavigationHandler.queueSapHandlers(handlers)
        // True for every valid SAP URI, even when no handler came of it.
        return true
    }

    fun handleUri(uri: Uri?, source: String): Boolean {
        if (uri == null || uri.scheme != "https" || uri.host != UNIVERSAL_LINK_HOST) return false
        // The first path segment is the app key, uppercased; a link with no path segment is not
        // handled.
        val appKey = uri.pathSegments.getOrNull(0)?.uppercase() ?: return false
        Log.i("DeepLinkHandler", "$source: $uri")
        val handler = uri.pathSegments.getOrNull(1)?.let { NavigationHandler.CreateHandler(it, NetworkUtil.queryToJson(uri.toString())) }
        // A second segment naming no known type shows the message, but the app key still loads.
        if (uri.pathSegments.size > 1 && handler == null) showUnavailable()
        val currentKey = if (ApplicationInstance.getInstanceCount() > 0) ApplicationInstance.getCurrentInstance().appKey else "YOUR_APP_KEY"
        if (appKey.equals(currentKey, ignoreCase = true)) {
            if (handler != null) NavigationHandler.queueSapHandlers(listOf(handler))
            return true
        }
        if (handler != null) TheChurchApp.pendingActions.add(handler)
        val activity = TheChurchApp.getCurrentActivity()
        // Without a content-ready MainActivity, the key waits in pendingKey.
        if (activity is MainActivity && activity.isContentInitialized) MainActivity.launch(appKey, activity, 0) else pendingKey = appKey
        return true
    }

    fun handleIntent(intent: Intent): Boolean {
        val handler = NavigationHandler.getSapHandlerFromIntent(intent) ?: return false
        NavigationHandler.queueSapHandlers(listOf(handler))
        return true
    }

    private fun showUnavailable() {
        val context = TheChurchApp.getAppContext()
        SessionUtil.showMessage(context, context.getString(R.string.error_content_is_unavailable))
    }
}
