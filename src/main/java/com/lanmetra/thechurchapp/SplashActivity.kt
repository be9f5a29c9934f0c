/*
 * Runs as the launch screen. On creation it logs display metrics, sets the window pixel format and
 * starts app startup through TheChurchApp, locks phones to portrait, then picks one of two routes.
 * One route goes to AppUtilityActivity. The other starts the app, either launches MainActivity or
 * navigates home, passes the launch intent's URI and the intent to DeepLinkHandler, and finishes.
 * canDeepLinkDirectly collects action handlers from the URI, or from the intent when the URI
 * yields none. onStop reports back to TheChurchApp.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.thechurchapp.api.LanmetraApi
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.DeepLinkHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.DeviceUtil
import com.lanmetra.util.Logger
import com.lanmetra.util.StringUtil

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the routing choice, so startup is prepared and begun before either branch
        // reads LanmetraApi or starts the app.
        configureWindow()

        if (!DeviceUtil.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // When the flag is true the user goes to AppUtilityActivity and no deep link is dispatched
        // on that path.
        if (LanmetraApi.getDefaultFlag()) {
            launchAppUtility()
        } else {
            proceedToMain()
        }
    }

    override fun onStop() {
        super.onStop()
        TheChurchApp.onSplashStopped()
    }

    private fun configureWindow() {
        logDeviceInfo()
        this.window.setFormat(PixelFormat.RGBA_8888)

        TheChurchApp.prepareStartup()
        TheChurchApp.beginStartup()
    }

    private fun launchAppUtility() {
        // Skips the launch if the activity is already finishing, so a second target activity is
        // not started.
        if (!isFinishing) {
            val i = Intent(this, AppUtilityActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
            finish()
        }
    }

    private fun proceedToMain() {
        if (isFinishing) {
            return
        }

        TheChurchApp.startApp(this)

        handleDeepLink()

        // Remove the splash activity from the back stack
        this.finish()
    }

    private fun handleDeepLink() {
        // When TheChurchApp asks for MainActivity, the home-first navigation is skipped, but deep
        // links below are still dispatched.
        if (TheChurchApp.shouldLaunchMainActivity()) {
            MainActivity.launch("YOUR_APP_KEY", this, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else if (canDeepLinkDirectly()) {
            // Open the home screen first when every deep link allows it
            NavigationHandler.navigate("home", null, TheChurchApp.getAppContext())
        }

        val intent = intent
        val uri = intent.data

        val handled = DeepLinkHandler.handleSapUri(uri)

        // handled is set only by handleSapUri, so when that returns false both handleUri and
        // handleIntent run for the same launch.
        if (!handled) DeepLinkHandler.handleUri(uri, "default")

        if (!handled) DeepLinkHandler.handleIntent(intent)
    }

    private fun logDeviceInfo() {
        Logger.log(TAG, packageName)

        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        Logger.log(TAG, "" + displaymetrics.widthPixels + "x" + displaymetrics.heightPixels)

        Logger.log(TAG, displaymetrics.toString())
    }

    companion object {
        private val TAG = "SplashActivity"
    }

    private fun canDeepLinkDirectly(): Boolean {
        val intent = intent

        // we can deep link directly if all the potential deep links
        // indicate that we can do so
        var handlers: List<ActionHandler?>? = NavigationHandler.getSapHandlersFromUri(intent.data)

        // if no handlers found, test a handler from an intent
        if (!StringUtil.hasItems(handlers)) {
            val handler = NavigationHandler.getSapHandlerFromIntent(intent)

            if (handler != null)
                handlers = listOf(handler)
        }

        // Starts true, so a null or empty handler list counts as allowed and leads to navigating
        // home before the deep link.
        var canDeepLink = true
        if (StringUtil.hasItems(handlers)) {
            for (handler in handlers!!) {
                // One handler that refuses to pop to the main tabs is enough to block the
                // home-first navigation for all of them.
                if (!handler!!.shouldPopToMainTabsBeforeDeepLink()) {
                    canDeepLink = false
                    break
                }
            }
        }

        return canDeepLink
    }
}
