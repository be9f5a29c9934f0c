/*
 * Base for the app's screens. onCreate marks the activity ready; only when the class is exactly
 * BaseActivity does it read a handler from the intent, set the handler layout and run
 * setUpRootViews. setUpRootViews wires the toolbar title and its tap listener, applies the bar
 * themes, sets toolbar visibility and attaches the handler's fragment, so it must follow
 * setContentView. Subclasses change the result through the open hooks. The value of
 * getApplicationStructure is retained across a configuration change and read back through
 * savedState.
 */
package com.lanmetra.thechurchapp

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.TopBarColorizer
import com.lanmetra.widgets.FadingTextView

/**
 * Base of the app's screens: the toolbar with its title, the bar themes, and the object retained
 * across a configuration change. Started by itself with a handler extra, it shows that handler's
 * screen (NavigationHandler.getIntent).
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * ready is true from onCreate until onDestroy.
     */
    private var ready = false
    private var hostedHandler: NavigationHandler? = null

    /** True from onCreate until the activity finishes or is destroyed. */
    val isActivityReady: Boolean
        get() = ready && !isFinishing && !isDestroyed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ready = true
        // Subclasses skip this block and set up their own layout.
        if (javaClass == BaseActivity::class.java) {
            // A result that is not a NavigationHandler leaves no handler: the title then falls
            // back to the activity title and attachContent adds nothing.
            hostedHandler = NavigationHandler.getSapHandlerFromIntent(intent) as? NavigationHandler
            setContentView(R.layout.handler_activity)
            setUpRootViews()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first.
        NavigationHandler.runPendingActions(this)
    }

    override fun onDestroy() {
        ready = false
        super.onDestroy()
    }

    @Deprecated("AppCompat keeps it for the retained structure")
    override fun onRetainCustomNonConfigurationInstance(): Any? = getApplicationStructure()

    /** What the previous instance of this activity retained across a configuration change. */
    @Suppress("DEPRECATION")
    fun savedState(): Any? = lastCustomNonConfigurationInstance

    open fun getApplicationStructure(): Any? = null

    open fun getCurrentNavigationHandler(): NavigationHandler? = hostedHandler

    /**
     * Delegates to the open getter, so a subclass override applies here too.
     */
    fun getActiveHandler(): NavigationHandler? = getCurrentNavigationHandler()

    open fun shouldUseToolbar(): Boolean = findViewById<View>(R.id.toolbar) != null

    open fun shouldShowTopBar(): Boolean = true

    open fun createTitleClickListener(fadingTextView: FadingTextView): View.OnClickListener? = null

    open fun configureTitleView(inViewGroup: ViewGroup) {
        inViewGroup.findViewById<View>(R.id.react_container_for_title_view)?.visibility = View.GONE
    }

    open fun getTopBarThemeBuilder(): TopBarColorizer.Builder? =
        TopBarColorizer.Builder(this).paletteName(DisplayOptions.KEY_TOP_BAR).gravity(Gravity.TOP).target(findViewById(R.id.toolbar))

    open fun getBottomBarThemeBuilder(): TopBarColorizer.Builder? =
        TopBarColorizer.Builder(this).paletteName(DisplayOptions.KEY_BOTTOM_BAR).gravity(Gravity.BOTTOM)

    fun applyBarThemes() {
        getTopBarThemeBuilder()?.build()
        getBottomBarThemeBuilder()?.build()
    }

    /** Shows the top bar when the screen wants it. */
    open fun updateToolbarLayout() {
        // Both checks must pass. A layout that has a toolbar while shouldShowTopBar returns false
        // still hides the container.
        findViewById<View>(R.id.toolbar_container)?.visibility = if (shouldUseToolbar() && shouldShowTopBar()) View.VISIBLE else View.GONE
    }

    /** Puts the current handler's screen into content_container. */
    open fun attachContent() {
        val fragment = getCurrentNavigationHandler()?.fragment ?: return
        // The fragment is only put in place when it is not already added, so a repeated call
        // leaves the shown fragment alone; replace removes whatever else is in content_container.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction().replace(R.id.content_container, fragment).commitNowAllowingStateLoss()
    }

    /** After setContentView: the toolbar and its title, the bar themes, then the content. */
    fun setUpRootViews() {
        val toolbar = findViewById<ViewGroup>(R.id.toolbar)
        if (toolbar != null && shouldUseToolbar()) {
            // Hides the framework action bar so that only the layout's toolbar shows.
            supportActionBar?.hide()
            toolbar.findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)?.let {
                // The handler's title comes first and the activity title second.
                it.text = getCurrentNavigationHandler()?.title ?: title
                // a custom title view (react_container_for_title_view) takes the same taps
                val listener = createTitleClickListener(it)
                // With the default null listener, the title has no tap handler.
                it.setOnClickListener(listener)
                toolbar.findViewById<View>(R.id.react_container_for_title_view)?.setOnClickListener(listener)
            }
            configureTitleView(toolbar)
        }
        // Themes and toolbar visibility are set before the content fragment is attached.
        applyBarThemes()
        updateToolbarLayout()
        attachContent()
    }

    /** Marks this activity as the one app-load callbacks report to. */
    fun beginLoading() {
        TheChurchApp.registerActivity(this)
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        // Keeps the toolbar's title view in step with setTitle.
        findViewById<TextView>(Constants.ACTIONBAR_TITLE_ID)?.text = title
    }
}
