/*
 * Serves as the base for the media browser service. It builds the arguments for the headless JS
 * task named AndroidMediaBrowser, sends playback status and session lookups to the shared
 * MediaPlayback session wrapper, and supplies a MediaSessionCallback. A bind with a null action
 * gets the subclass's session binder, and any other bind goes to the superclass. Between onCreate
 * and onDestroy, a local broadcast receiver listens for ActiveAppKeyChanged and calls J each time.
 */
package com.lanmetra.thechurchapp.media

import Jb.d_2
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.LanmetraApi
import com.lanmetra.util.AppManager
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.StringUtil
import java.lang.ref.WeakReference

abstract class MediaBrowserServiceBase : d_2() {

    private val activeKeyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onActiveKeyChanged(intent)
    }

    /**
     * Sends the app key, the root key, the token URL and access token of the OAuth provider (both
     * null when the provider is missing) and the current user's SAP token to the JS task.
     */
    override fun z(intent: Intent?, arguments: WritableMap): HeadlessJsTaskConfig {
        // The root instance uses the API's app key
        var key = ApplicationInstance.getCurrentInstance().appKey
        // The instance's own key is replaced by the API's effective key only when the current
        // instance is the root instance.
        if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
            key = LanmetraApi.getEffectiveAppKey()
        }

        // Falls back to the fixed key when StringUtil.hasText rejects the resolved key, so appKey
        // is never sent empty.
        arguments.putString("appKey", if (StringUtil.hasText(key)) key else "YOUR_APP_KEY")
        arguments.putString("rootAppKey", "YOUR_APP_KEY")
        val oauth = AppManager.getInstance().getActiveApp().getAuthManager().getAuthProvider("YOUR_AUTH_PROVIDER_ID")
        arguments.putString("tokenUrl", oauth?.tokenUrl)
        arguments.putString("accessToken", oauth?.getAccessToken())
        arguments.putString("sapToken", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken())

        return HeadlessJsTaskConfig("AndroidMediaBrowser", arguments, 0L, true)
    }

    override fun onBind(intent: Intent): IBinder? = if (intent.action != null) super.onBind(intent) else createSessionBinder()

    protected abstract fun createSessionBinder(): IBinder

    override fun K(handle: Int, caption: String?) {
        MediaPlayback.getInstance().getMediaSessionWrapper().updateStatus(caption, handle)
    }

    override fun H(): MediaSessionCompat {
        return MediaPlayback.getInstance().getMediaSessionWrapper().mediaSession
    }

    override fun E(service: WeakReference<*>): MediaSessionCompat.Callback {
        return MediaSessionCallback(service)
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver is registered after the superclass has set up, and onDestroy unregisters
        // the same object, so each create is paired with one unregister.
        registerActiveKeyReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterActiveKeyReceiver()
        // Runs after the receiver is gone, so no key change can reach J while MediaPlayback
        // decides whether to release.
        MediaPlayback.releaseIfUnused()
    }

    private  fun onActiveKeyChanged(intent: Intent) {
        J()
    }

    open fun registerActiveKeyReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .registerReceiver(activeKeyReceiver, IntentFilter("ActiveAppKeyChanged"))
    }

    open fun unregisterActiveKeyReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(activeKeyReceiver)
    }
}
