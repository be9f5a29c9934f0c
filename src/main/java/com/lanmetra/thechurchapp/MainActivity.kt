/*
 * Runs the main screen of the app. On creation it either reuses a saved application structure or
 * resolves an app key and asks LanmetraApi to load the app instance, with this activity as the
 * AppLoadListener. A successful load, or a load error that needs a fallback, reaches
 * initializeContent. That method swaps in the root layout, starts the React bridge with initial
 * props, fills the MainTabsView tabs and then runs queued navigation actions. When
 * getScreenshotAppKey() is non-null, analytics, sessions, the pre-draw hold and early tab setup
 * are all skipped. The current tab index lives in mainTabs, selectedIndex and the saved instance
 * state, and back presses, key events, permission results and title taps go to the current tab's
 * fragment.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lanmetra.thechurchapp.api.AppLoadListener
import com.lanmetra.thechurchapp.api.LanmetraApi
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.DeepLinkHandler
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationItem
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.util.AnalyticsUtil
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.AppStartup
import com.lanmetra.util.SessionUtil
import com.lanmetra.util.StringUtil
import com.lanmetra.util.TopBarColorizer
import com.lanmetra.util.DeviceUtil
import com.lanmetra.util.ViewUtil
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TitleView
import app.MainTabsView
import helpers.ScreenshotHelper
import config.Environment
import images.AppImages
import images.ImageLoader

open class MainActivity : BaseActivity(), AppLoadListener {
    /**
     * The tab layout in use. It comes from saved state, from the current ApplicationInstance in
     * initializeContent, or from the list-tab fallback in onAppLoadError. Until one of these runs
     * it is null, and getCurrentNavigationHandler returns null.
     */
    private var applicationStructure: ApplicationStructure? = null
    /**
     * Assigned in onCreate before any setContentView(rootView) call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    private var titleView: TitleView? = null
    private var mainTabs: MainTabsView? = null
    /**
     * The tab to select when the tabs are filled. It is restored from "selected_index" in onCreate
     * and written in onSaveInstanceState, where a missing or negative current index becomes 0.
     */
    private var selectedIndex: Int = 0

    @JvmField
    var isContentInitialized: Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Forward the configuration change to interested receivers as a broadcast
        val intent = Intent("onConfigurationChanged")
        // Configuration is Parcelable, so receivers read it back from the "newConfig" extra of the
        // "onConfigurationChanged" action.
        intent.putExtra("newConfig", newConfig)
        sendBroadcast(intent)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window is made to draw behind the system bars before super.onCreate. API 31+ uses
        // setDecorFitsSystemWindows, and older versions use the deprecated layout flags, which is
        // why DEPRECATION is suppressed.
        val decorView = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        Log.i("MainActivity", "starting onCreate()")
        super.onCreate(savedInstanceState)
        // A non-null screenshot app key marks a screenshot run, and each check on it below skips
        // work that such a run does not need.
        if (LanmetraApi.getScreenshotAppKey() == null) {
            AnalyticsUtil.initialize(this)
        }
        if (LanmetraApi.getScreenshotAppKey() == null) {
            try {
                // The !! turns a null result into a NullPointerException, which the catch swallows
                // along with any other exception, so startup goes on without environment info.
                Environment.fetchInfo(this)!!
            } catch (e: Exception) {
                // failures are ignored
            }
        }
        // Cleared before any content work, so the pre-draw listener installed below keeps holding
        // frames until initializeContent sets it.
        isContentInitialized = false
        TheChurchApp.setUp()
        // Zero enter and exit animations, so the activity appears without a transition.
        overridePendingTransition(0, 0)
        window.setFormat(PixelFormat.RGBA_8888)
        // Inflated once and reused. initializeContent() calls setContentView(rootView) again
        // after the splash layout.
        rootView = ViewUtil.inflateRoot(R.layout.main_activity, null, this)
        // A fresh start below API 31 shows the splash layout first. On API 31+ the root view is
        // set at once, and the pre-draw listener keeps it from drawing. A restore reads the saved
        // tab index, where getInt gives 0 if the key is absent.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.splash)
            else setContentView(rootView)
        } else {
            selectedIndex = savedInstanceState.getInt("selected_index")
            setContentView(rootView) // skip "splash" layout setup
        }
        if (LanmetraApi.getScreenshotAppKey() == null) {
            PlaylistLibrary.checkAndMigrateMediaDownloads(this)
            SessionUtil.start(this)
        }
        // Built over rootView even while the splash layout is on screen, since rootView is already
        // inflated.
        mainTabs = MainTabsView(this, rootView)
        // The as? cast turns anything that is not an ApplicationStructure into null, which leads
        // to the key resolution and loading path below.
        applicationStructure = savedState() as? ApplicationStructure

        if (LanmetraApi.getScreenshotAppKey() == null) {
            installPreDrawListener()
        }
        // A restored structure with content goes straight to initializeContent. This skips
        // loadAppKey and AppStartup.complete, and initializeContent does its own portrait lock.
        if (applicationStructure != null && applicationStructure!!.hasContent()) {
            initializeContent()
            return
        }
        if (!DeviceUtil.isTablet()) {
            // Not a tablet, lock to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }
        // resolveAppKey can return null, and the null is passed on to loadAppInstance unchanged.
        loadAppKey(resolveAppKey())

        if (LanmetraApi.getScreenshotAppKey() == null) {
            AppStartup.complete()
        }
        Log.i("MainActivity", "finishing onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The title view is detached on every destroy. The tabs are released only when the destroy
        // is not part of a configuration change, while TheChurchApp.tearDown runs in both cases.
        detachTitleView()
        if (!isChangingConfigurations) {
            if (mainTabs != null) {
                mainTabs!!.release()
            }
        }
        TheChurchApp.tearDown()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Give the current tab's fragment a chance to handle the back key
        if (keyCode == KeyEvent.KEYCODE_BACK && getActiveHandler() != null) {
            // With no tabs the index is null, the fragment is null, and the `is` check fails, so
            // the event falls through to super.
            val tabIndex = mainTabs?.currentTabIndex
            val fragment = tabIndex?.let { mainTabs?.fragmentAt(it) }
            if (fragment is HandlerFragment) {
                val handled = fragment.onBackKeyPressed()
                if (handled) {
                    return true // event consumed by the fragment
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /* Listener Methods */
    /**
     * Notifies the listener that the app instance was loaded successfully.
     *
     * @param appInstance [ApplicationInstance] that is set up
     */
    override fun onAppLoaded(appInstance: ApplicationInstance) {
        // A finished load for an instance that is no longer current is ignored, so it cannot
        // replace the content of the active one.
        if (appInstance !== ApplicationInstance.getCurrentInstance()) return
        initializeContent()
    }

    /**
     * Notifies the listener that there was an error loading the app instance.
     *
     * @param appInstance [ApplicationInstance] that we attempted to set up
     * @param appLoadContext app load context
     * @param exception exception that occurred
     */
    override fun onAppLoadError(appInstance: ApplicationInstance, appLoadContext: AppLoadContext, exception: Exception?) {
        val reason: String = if (exception == null) {
            "unknown"
        } else {
            exception.toString()
        }
        Log.e("MainActivity", "App Key Resolver Error: $reason")
        // The error is always logged. Content changes only when the activity is ready and the
        // instance is still current.
        if (!this.isActivityReady || appInstance !== ApplicationInstance.getCurrentInstance()) return
        // Setup errors are ignored once the instance's constants are complete, and Structure
        // errors are ignored when it already has a structure with content. Any other context
        // always falls through to the fallback.
        when (appLoadContext) {
            AppLoadContext.Setup -> {
                if (StringUtil.isComplete(appInstance.constants)) {
                    return
                }
            }
            AppLoadContext.Structure -> {
                val state = appInstance.structure
                if (state != null && state.hasContent()) {
                    return
                }
            }
            else -> {}
        }

        // initializeContent() sets applicationStructure from the current instance, and the loop
        // below then replaces it.
        initializeContent()

        // Fall back to a placeholder structure of list tabs
        val navItems = ArrayList<NavigationItem>()
        // 0..3 is inclusive, so four "list" items are built. Every pass creates a new
        // ApplicationStructure that shares the same navItems list, so the one left after the last
        // pass holds all four items.
        for (i in 0..3) {
            val navigationItem = NavigationItem()
            navigationItem.navigationHandler = NavigationHandler.CreateHandler("list", null)
            navItems.add(navigationItem)
            applicationStructure = ApplicationStructure().apply {
                navigationItems = navItems
            }
        }

        // The fallback tabs open at selectedIndex, just as the normal tabs do.
        mainTabs?.populate(applicationStructure?.navigationItems, selectedIndex)
    }

    override fun createTitleClickListener(fadingTextView: FadingTextView): View.OnClickListener {
        // A tap reaches the current tab's handler as an action with ACTIONBAR_TITLE_ID. It does
        // nothing when there are no tabs or no handler.
        return View.OnClickListener {
            // Tapping the title is forwarded to the current tab's handler
            val currentNavItem = mainTabs?.currentNavigationItem
            val navigationHandler = currentNavItem?.navigationHandler
            navigationHandler?.onActionItemClicked(Constants.ACTIONBAR_TITLE_ID)
        }
    }

    override fun getBottomBarThemeBuilder(): TopBarColorizer.Builder? {
        val currentFragment = getCurrentNavigationHandler()?.fragment
        // The current fragment's builder wins over the base one, and either is pointed at the
        // bottom navigation view. The result is null only when both are null.
        val builder = currentFragment?.themeBuilderForBottomBar ?: super.getBottomBarThemeBuilder()
        return builder?.target(mainTabs?.bottomNavigation)
    }

    override fun getCurrentNavigationHandler(): NavigationHandler? {
        // The index is resolved in steps. With no mainTabs it starts at -1 and falls back to
        // selectedIndex, and a still-negative value becomes 0. For example, a null mainTabs with
        // selectedIndex 2 reads item 2.
        val mainTab = mainTabs?.currentTabIndex ?: -1
        val currentTab = if (mainTab >= 0) mainTab else selectedIndex
        val validTab = if (currentTab >= 0) currentTab else 0
        return if (applicationStructure != null && applicationStructure!!.navigationItems != null) applicationStructure!!.navigationItems!![validTab]?.navigationHandler else null
    }

    override fun getTopBarThemeBuilder(): TopBarColorizer.Builder? {
        val navigationHandler = getCurrentNavigationHandler()
        // The current fragment's top bar builder is preferred, and the base builder is used when
        // the handler, fragment or builder is null.
        return navigationHandler?.fragment?.themeBuilderForTopBar ?: super.getTopBarThemeBuilder()
    }

    override fun getApplicationStructure(): Any? {
        return applicationStructure
    }

    override fun shouldUseToolbar(): Boolean {
        return true
    }

    override fun shouldShowTopBar(): Boolean {
        // The top bar shows only when the base class and the current instance's display options
        // both allow it.
        return super.shouldShowTopBar() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar
    }

    /**
     * Anchors the view pager below the toolbar, or to the top of the parent when the toolbar
     * is transparent, hidden or suppressed by the current fragment.
     */
    override fun updateToolbarLayout() {
        super.updateToolbarLayout()

        val contentView = findViewById<View>(R.id.viewPager)
        if (contentView != null) {
            val contentViewParams = contentView.layoutParams
            val params: ConstraintLayout.LayoutParams? = (contentViewParams as? ConstraintLayout.LayoutParams)
            val currentNavigationHandler: NavigationHandler? = getCurrentNavigationHandler()
            val style = currentNavigationHandler?.topBarStyle
            // Any of the three transparent styles or HIDDEN always anchors the content to the
            // parent top. Otherwise the toolbar stays unless the fragment's suppressMainToolbar()
            // returns true. A null fragment gives null != true, so the toolbar is kept.
            val shouldShowToolbar = if (style === TopBarStyle.TRANSPARENT ||
                    style === TopBarStyle.TRANSPARENT_ON_DARK ||
                    style === TopBarStyle.TRANSPARENT_ON_LIGHT ||
                    style === TopBarStyle.HIDDEN
            ) false else getCurrentNavigationHandler()?.fragment?.suppressMainToolbar() != true

            if (shouldShowToolbar) {
                if (params != null) {
                    // The other top constraint is cleared each time, so only one top anchor is
                    // ever set.
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET
                }
                if (params != null) {
                    params.topToBottom = R.id.toolbar_container
                }
            } else {
                if (params != null) {
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                }
                if (params != null) {
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET
                }
            }
            if (params != null) {
                // Assigning layoutParams again makes the view request a new layout, so the changed
                // constraints take effect.
                contentView.layoutParams = params
            }
        }
    }

    override fun configureTitleView(inViewGroup: ViewGroup) {
        // Hide the default title and show the title view container instead
        val actionbarTitle = inViewGroup.findViewById<View>(Constants.ACTIONBAR_TITLE_ID)
        if (actionbarTitle != null) {
            actionbarTitle.visibility = View.GONE
        }

        val reactContainer = inViewGroup.findViewById<FrameLayout>(R.id.react_container_for_title_view)
        val title = titleView
        // The title is added only to an empty container, so repeated calls never add it twice. The
        // container is made visible even when there is no title view.
        if (title != null && reactContainer != null && reactContainer.childCount <= 0) {
            reactContainer.addView(title)
        }
        reactContainer?.visibility = View.VISIBLE
    }

    override fun attachContent() {
        // The base attach is skipped while the current layout has no content_container view.
        if (findViewById<View>(R.id.content_container) != null) {
            super.attachContent()
        }
    }

    private fun createTitleView(): TitleView {
        return TitleView(this).apply {
            // The title view fills whatever container configureTitleView adds it to.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun removeTitleFromParent() {
        // A view can have only one parent, and addView throws for a child that already has one.
        // This clears every child of the title's current parent, not just the title.
        val parentView = titleView?.parent as? ViewGroup
        parentView?.removeAllViews()
    }

    private fun detachTitleView() {
        // Used on destroy, so the title view is no longer held by this activity.
        removeTitleFromParent()
        titleView = null
    }

    private fun recreateTitleView() {
        // A new TitleView for each initializeContent run, built after the old one is detached from
        // its container.
        removeTitleFromParent()
        titleView = createTitleView()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A React Native fragment in the current tab gets every key event first, and super runs
        // only if it returns false. With no tabs, fragmentAt is called with -1.
        val fragment = mainTabs?.fragmentAt(mainTabs?.currentTabIndex ?: -1)
        val handled = if (fragment is ReactNativeHandlerFragment) fragment.dispatchKeyEvent(event) else false
        return handled || super.dispatchKeyEvent(event)
    }

    /**
     * Initializes the fragments necessary for both the nav bar, as well as the main content of this
     * parent activity
     */
    private fun initializeContent() {
        Log.i("MainActivity", "initializeContent()")
        // The structure is read and the saved app stack removed before the ready check, so both
        // happen even when the method returns early.
        applicationStructure = ApplicationInstance.getCurrentInstance().structure
        ApplicationInstance.removeSavedAppStack()

        if (!isActivityReady) {
            return
        }

        if (!DeviceUtil.isTablet()) {
            // Not a tablet, lock to portrait
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // A pending deep link replaces this setup with loading its app key
        val pendingKey = DeepLinkHandler.pendingAppKey()
        if (pendingKey != null) {
            DeepLinkHandler.consumePending()
            loadAppKey(pendingKey)
            return
        }
        DeepLinkHandler.clearPending()

        // Done before setContentView, whose override detaches the title from its parent, so
        // configureTitleView can add the new one.
        recreateTitleView()
        setContentView(rootView)
        setUpRootViews()
        var appKey = LanmetraApi.getEffectiveAppKey()
        // With no effective key, the literal "YOUR_APP_KEY" is used for the appKey prop.
        if (!StringUtil.hasText(appKey)) {
            appKey = "YOUR_APP_KEY"
        }

        // Set initial properties
        val initialProps = Bundle()
        initialProps.putString("appKey", appKey)
        initialProps.putString("rootAppKey", "YOUR_APP_KEY")
        initialProps.putString("screenshotAppKey", LanmetraApi.getScreenshotAppKey())

        val moduleCommand = Bundle()
        moduleCommand.putString("name", "app_launch")
        initialProps.putBundle("moduleCommand", moduleCommand)

        ReactPlatformBridge.start(this, initialProps)

        // Show hide bottom bar if necessary
        val displayOptions = ApplicationInstance.getCurrentInstance().displayOptions
        val showBottomBar = displayOptions.showBottomBar
        ViewUtil.setVisible(rootView.findViewById(R.id.bottom_tabbar), showBottomBar)

        // During screenshot generation the main tabs are populated lazily in navigateTo()
        if (LanmetraApi.getScreenshotAppKey() == null) {
            Log.i("MainActivity", "Initializing main tabs")
            // The tabs open at selectedIndex, which is 0 unless it was restored or saved earlier.
            mainTabs?.populate(applicationStructure?.navigationItems, selectedIndex)
        } else {
            Log.i("MainActivity", "Deferring main tab initialization (screenshot optimization - will lazy-load if needed)")
        }
        if (LanmetraApi.getScreenshotAppKey() == null) {
            ScreenshotHelper.prepare()
        }

        // Run after the tabs are filled, so the current tab's top bar style sets the content
        // anchor.
        updateToolbarLayout()
        // Main content was initialized
        isContentInitialized = true
        runPendingActions()
    }

    private fun runPendingActions() {
        // Takes the head of the queue, removes it and navigates, until the queue is empty. An
        // action queued during navigateTo is also handled in this loop.
        while (TheChurchApp.pendingActions.size > 0) {
            val action = TheChurchApp.pendingActions[0] as ActionHandler?
            TheChurchApp.pendingActions.remove(action)
            navigateTo(action)
        }
    }

    fun navigateTo(action: ActionHandler?) {
        // Only NavigationHandler actions do anything; others are dropped.
        if (action is NavigationHandler) {
            // index of the tab whose handler is the target, or -1
            val navItemIndex = applicationStructure?.navigationItems?.indexOfFirst { action == it!!.navigationHandler } ?: -1
            if (navItemIndex >= 0) {
                // An empty tab view means tab setup was deferred in screenshot mode, so the tabs
                // are filled here first.
                if (mainTabs != null && mainTabs!!.itemCount == 0) {
                    Log.i("MainActivity", "Lazy-loading main tabs for navigation to tab " + navItemIndex)
                    mainTabs!!.populate(applicationStructure?.navigationItems, selectedIndex)
                }
                Log.i("MainActivity", "Navigate to main tab at index: " + navItemIndex)
                if (mainTabs != null) {
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                        val nav = mainTabs!!.bottomNavigation
                        // The tab index is used directly as the bottom navigation item id, so item
                        // ids must match tab positions.
                        nav?.selectedItemId = navItemIndex
                    }
                    mainTabs!!.selectTab(navItemIndex)
                }
            } else {
                Log.i("MainActivity", "Navigate to non-tab screen")
                // A handler that matches no tab is opened on its own, and
                // error_content_is_unavailable is shown if that fails.
                NavigationHandler.navigateOrShowError(action, this, R.string.error_content_is_unavailable, 0)
            }
        }
    }

    fun showLoadingScreen() {
        // Runs only before content is ready and outside screenshot mode.
        if (!isContentInitialized && LanmetraApi.getScreenshotAppKey() == null) {
            val primaryColor = Color.WHITE
            val primaryAccentColor = Color.BLACK
            val actLayout = if (ApplicationInstance.getCurrentInstance().isSubApp) R.layout.app_loading_view else R.layout.splash
            // Only sub apps get the app_loading_view screen. The main app's layout resolves to
            // splash and returns here.
            if (actLayout == R.layout.splash) return
            // The loading_image_view exists only on app_loading_view, so finding it means that
            // layout is already set and need not be set again.
            val currentLayoutId = when {
                // see if we're already on the right layout
                findViewById<View>(R.id.loading_image_view) != null -> R.layout.app_loading_view
                else -> R.layout.splash
            }
            if (currentLayoutId != actLayout) {
                DataBindingUtil.setContentView<ViewDataBinding>(this, actLayout)
            }
            // Setup top and bottom bars
            val topBarBuilder = TopBarColorizer.Builder(this)
                .primaryColor(primaryColor)
                .primaryAccentColor(primaryAccentColor)
                .gravity(Gravity.TOP)
            // Both bars get white as primary and black as accent while loading.
            topBarBuilder.build()
            val bottomBarBuilder = TopBarColorizer.Builder(this)
                .primaryColor(primaryColor)
                .primaryAccentColor(primaryAccentColor)
                .gravity(Gravity.BOTTOM)
            bottomBarBuilder.build()
            // Establish navigation item loading state
            val navigationItemStates: NavigationItemStates? = ApplicationInstance.getCurrentInstance().states
            val splashNavItem = navigationItemStates?.let {
                // The instance's navigation item for the LOADING state supplies the splash image
                // and label; it is null when the instance has no states.
                ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(NavigationItemState.LOADING)
            }
            // Load splash image
            val imageView = findViewById<ImageView>(R.id.loading_image_view)
            if (imageView != null) {
                val iconSize = resources.getDimensionPixelSize(R.dimen.app_loading_view_image_size)
                // Asks for a square image at the dimension size, with "icon_circle" passed to
                // getOptimalUrl.
                val splashImageUrl = splashNavItem?.images?.getOptimalUrl(iconSize, iconSize, "icon_circle")
                if (splashImageUrl != null) {
                    val imageUrlString = splashImageUrl.toString()
                    ImageLoader
                        .load(imageUrlString, AppImages.with(this))
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                // Returning false in both callbacks leaves Glide to handle the
                                // target as usual. On a failed load the container is never made
                                // visible.
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                // show the image container once the loading image is ready
                                ViewUtil.setVisible(
                                    findViewById<View>(R.id.loading_image_view_container),
                                    true
                                )
                                return false
                            }
                        })
                        .into(imageView)
                }
            }
            // Load label
            val labelTextView = findViewById<TextView>(R.id.loading_text_view)
            if (labelTextView != null) {
                // A title is shown only when the loading item has images. Otherwise null is
                // passed, which leaves the label without text.
                val labelText = if (splashNavItem?.images != null) splashNavItem.title else null
                ViewUtil.setText(labelTextView, labelText, true)
            }
            val cancelButton = findViewById<Button>(R.id.loading_cancel_button)
            if (cancelButton != null) {
                cancelButton.setOnClickListener {
                    // Cancel restores the app stack saved in launch.
                    ApplicationInstance.restoreSavedAppStack()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun launch(appKey: String, context: Context, intentFlags: Int) {
            // Save the app stack
            ApplicationInstance.saveStack()
            val activityClass = if (ApplicationInstance.getInstance(appKey).isSubApp) {
                SubAppMainActivity::class.java
            } else {
                MainActivity::class.java
            }
            val intent = Intent(context, activityClass)
            intent.addFlags(intentFlags)
            // The "appKey" extra is what resolveAppKey reads on the new activity.
            intent.putExtra("appKey", appKey)
            context.startActivity(intent)
            // No transition animation when the caller is an Activity.
            if (context is Activity) context.overridePendingTransition(0, 0)
        }
    }


    override fun setContentView(contentView: View) {
        // The title view is detached on every content swap, so it can be added again to the new
        // layout's container.
        removeTitleFromParent()
        super.setContentView(contentView)
    }

    protected override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val idx = mainTabs?.currentTabIndex
        // A null or negative index (no tabs or no selection) is saved as 0.
        selectedIndex = if (idx != null && idx >= 0) idx else 0
        outState.putInt("selected_index", selectedIndex)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // allow current fragment to handle the result
        val fragment = mainTabs?.fragmentAt(mainTabs?.currentTabIndex ?: -1)
        // A null fragment fails the `is` check.
        if (fragment is HandlerFragment) {
            fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onStart() {
        super.onStart()
        // Data is refreshed and the app marked as started only when TheChurchApp reports a refresh
        // is needed.
        if (!TheChurchApp.needsRefresh()) {
            return
        }
        logDebugMode()
        TheChurchApp.refreshData()
        TheChurchApp.markAsStarted()
    }

    private fun loadAppKey(appKey: String?) {
        // The outcome comes back through onAppLoaded or onAppLoadError on this activity, which is
        // the listener passed in.
        beginLoading()
        LanmetraApi.getInstance().loadAppInstance(this, appKey, this)
    }

    private fun logDebugMode() {
        SessionUtil.logDebug("Debug mode is ON")
    }

    private fun resolveAppKey(): String? {
        // Returns null when there is a structure with content. Otherwise it returns the intent's
        // "appKey" extra. If the extra is missing, it returns "YOUR_APP_KEY" when the default flag
        // is false and null when it is true.
        if (applicationStructure != null && applicationStructure!!.hasContent()) {
            return null
        }
        var appKey = intent.getStringExtra("appKey")
        if (appKey == null && !LanmetraApi.getDefaultFlag()) {
            appKey = "YOUR_APP_KEY"
        }
        return appKey
    }

    private fun installPreDrawListener() {
        // Returning false from onPreDraw cancels the pending frame, so nothing is drawn until
        // content is ready. The listener then removes itself and returns true. Below API 31 the
        // splash layout is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Hold off drawing until the main content is initialized
            val content: View = findViewById(android.R.id.content)
            content.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        return if (isContentInitialized) {
                            content.viewTreeObserver.removeOnPreDrawListener(this)
                            true
                        } else {
                            false
                        }
                    }
                }
            )
        }
    }

    /** Applies an app instance whose structure has content, otherwise loads it by its app key. */
    fun applyAppInstance(appInstance: ApplicationInstance?) {
        if (appInstance == null) return
        val state = appInstance.structure
        if (state != null && state.hasContent()) {
            applicationStructure = state
            // reset fragments
            state.navigationItems?.forEach {
                it?.navigationHandler?.resetFragment()
            }
            initializeContent()
        } else {
            // An instance without content is loaded again by its own app key, and the result comes
            // back through the listener methods.
            loadAppKey(appInstance.appKey)
        }
    }
}
