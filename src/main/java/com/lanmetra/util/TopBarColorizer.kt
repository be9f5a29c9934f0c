/*
 * Applies a ColorPalette to one bar-like target and, optionally, to the window's system bars.
 * Builder collects a context, target, gravity, animate flag, window and one color source, creates
 * a colorizer and picks a palette. An explicit palette comes first, then a named palette from the
 * display options, then one built from primary and accent colors. applyToTarget dispatches on the
 * target's runtime type to a tint routine, then colors the status bar for top gravity or the
 * navigation bar for bottom gravity. The toolbar path also stores a top-bar style on the current
 * ApplicationInstance and broadcasts it. Every routine returns early without a palette.
 */
package com.lanmetra.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuItemCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.R
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.util.cast.TintableMediaRouteActionProvider
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TintableTopBarView

class TopBarColorizer() {
    var palette: ColorPalette? = null
    var context: Context? = null
    var target: Any? = null
    /**
     * Only Gravity.TOP and Gravity.BOTTOM change the window. TOP also routes toolbar color onto
     * top_bar_background and tints the navigation icon.
     */
    var gravity: Int = Gravity.NO_GRAVITY
    var animate: Boolean = false
    var window: Window? = null

    /**
     * A target of any other type, or null, gets no tint, but window colors are still applied when
     * gravity is set.
     */
    private fun applyToTarget() {
        if (palette == null) return

        when (target) {
            is Toolbar             -> tintToolbar(target as Toolbar)
            is BottomNavigationView-> tintBottomNav(target as BottomNavigationView)
            is AppBarLayout        -> tintAppBar(target as AppBarLayout)
            is Menu                -> tintMenu(target as Menu)
            is ActionMode          -> tintActionMode(target as ActionMode)
        }

        if (gravity != Gravity.NO_GRAVITY) applyWindowColors()
    }

    // ------------------ Menus & ActionBars ------------------

    private fun tintToolbarIcons(toolbar: Toolbar) {
        val p = palette ?: return
        val accent = p.primaryAccentColor

        // Title
        toolbar.findViewById<FadingTextView?>(Constants.ACTIONBAR_TITLE_ID)
            ?.setForegroundColor(accent)

        // Menu items
        toolbar.menu?.let { tintMenu(it) }

        toolbar.apply {
            // mutate() gives this toolbar its own drawable state, so the tint does not spread to
            // other users of the same resource. Reassigning makes the toolbar use the tinted copy.
            overflowIcon?.mutate()?.let { d ->
                DrawableCompat.setTint(d, accent)
                overflowIcon = d
            }
            if (this@TopBarColorizer.gravity == Gravity.TOP) {
                navigationIcon?.mutate()?.let { d ->
                    DrawableCompat.setTint(d, accent)
                    navigationIcon = d
                }
            }
        }
    }

    private fun tintToolbar(toolbar: Toolbar) {
        val p = palette ?: return
        val primary = p.primaryColor

        val activity = context as? BaseActivity
        val topBarBackground = activity?.findViewById<View?>(R.id.top_bar_background)

        // With top gravity and a top_bar_background view in the activity, the color goes on that
        // view and the toolbar is cleared so the view shows through. Otherwise the toolbar itself
        // is painted.
        if (gravity == Gravity.TOP && topBarBackground != null) {
            // Toolbar itself stays transparent
            toolbar.setBackgroundColor(Color.TRANSPARENT)

            if (animate) {
                // Fades from the view's current solid color, or from transparent if its background
                // is not a ColorDrawable, to primary over 300 ms with ARGB interpolation.
                val from = (topBarBackground.background as? ColorDrawable)?.color ?: Color.TRANSPARENT
                val anim = ValueAnimator.ofObject(ArgbEvaluator(), from, primary).apply {
                    duration = 300L
                    addUpdateListener { a ->
                        topBarBackground.setBackgroundColor(a.animatedValue as Int)
                    }
                }
                anim.start()
            } else {
                topBarBackground.setBackgroundColor(primary)
            }
        } else {
            toolbar.setBackgroundColor(primary)
        }

        tintToolbarIcons(toolbar)
        // Only the Toolbar target broadcasts a style. AppBarLayout, menu, bottom nav and action
        // mode targets do not.
        broadcastTopBarStyle()
    }

    private fun tintAppBar(layout: AppBarLayout) {
        val p = palette ?: return
        val primary = p.primaryColor

        // Keep collapsing scrim in sync
        val ct = layout.findViewById<View>(R.id.collapsing_toolbar) as? CollapsingToolbarLayout
        // A primary of exactly Color.TRANSPARENT removes the scrim instead of setting a
        // transparent scrim color.
        if (primary != Color.TRANSPARENT) ct?.setContentScrimColor(primary) else ct?.setContentScrim(null)

        // Tint the app bar layout (not the inner Toolbar)
        layout.setBackgroundColor(primary)

        // Tint icons on the Toolbar inside
        layout.findViewById<Toolbar>(R.id.toolbar)?.let { tintToolbarIcons(it) }
    }

    private fun tintMenu(menu: Menu) {
        val p = palette ?: return
        val bg = p.primaryColor
        val fg = p.primaryAccentColor

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            (item?.actionView as? TintableTopBarView)?.let { v ->
                v.setTintBackgroundColor(bg)
                v.setTintForegroundColor(fg)
                // The hasContrast check picks the ripple: #222222 with alpha factor 0.1 when the
                // accent contrasts with white, otherwise white with 0.2.
                if (ColorUtils.hasContrast(fg, Color.WHITE))
                    v.setRippleColor(ColorUtils.withAlpha(ColorUtils.parseColor("#222222"), 0.1f))
                else
                    v.setRippleColor(ColorUtils.withAlpha(ColorUtils.parseColor("#FFFFFF"), 0.2f))
            }

            // Keep native/tintable menu icons (cast, etc.) aligned
            MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(fg))

            // Every item gets the icon tint, not only items with a TintableTopBarView action view.
            // A TintableMediaRouteActionProvider is also given the accent directly.
            val provider = MenuItemCompat.getActionProvider(item)
            if (provider is TintableMediaRouteActionProvider) {
                provider.setForegroundColor(fg)
            }
        }
    }

    // ------------------ Action mode ------------------

    private fun tintActionMode(mode: ActionMode) {
        val p = palette ?: return
        // The action mode bar is found through the decor view, so without a window nothing is
        // tinted, not even the menu.
        val window = window ?: return
        val bg = p.primaryColor
        val fg = p.primaryAccentColor

        tintMenu(mode.menu)

        // If you have a custom title view
        (mode.customView as? FadingTextView)?.setForegroundColor(fg)

        // The private ActionBar context view holds bg + close button
        window.decorView?.findViewById<ActionBarContextView?>(androidx.appcompat.R.id.action_mode_bar)?.let { bar ->
            bar.setBackgroundColor(bg)
            // The close button drawable is mutated before tinting for the same reason as the
            // toolbar icons, then set back on the view.
            bar.findViewById<ImageView?>(androidx.appcompat.R.id.action_mode_close_button)?.let { iv ->
                iv.drawable?.mutate()?.let { d ->
                    DrawableCompat.setTint(d, fg)
                    iv.setImageDrawable(d)
                }
            }
        }
    }

    // ------------------ Bottom Nav ------------------

    private fun tintBottomNav(nav: BottomNavigationView) {
        val p = palette ?: return
        val bg = p.primaryColor
        // ColorStateList takes the first matching row, so checked items use the primary accent and
        // unchecked items the secondary accent.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val cols = intArrayOf(p.primaryAccentColor, p.secondaryAccentColor)
        val tint = ColorStateList(states, cols)

        nav.itemIconTintList = tint
        nav.itemTextColor = tint
        nav.setBackgroundColor(bg)
    }

    // ------------------ Window / system bars ------------------

    private fun applyWindowColors() {
        val p = palette ?: return
        val window = window ?: return
        val primary = p.primaryColor
        // When the accent contrasts with white, the light-bar appearance is set, which tells the
        // system to draw dark bar icons. Otherwise it is cleared.
        val accentIsLight = ColorUtils.hasContrast(p.primaryAccentColor, Color.WHITE)

        if (gravity == Gravity.TOP) {
            // Status bar appearance
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The second argument is a mask, so only the light-status-bar bit changes. The
                // pre-S branch flips the same bit in systemUiVisibility and keeps every other
                // flag.
                val controller = window.decorView.windowInsetsController
                if (!accentIsLight)
                    controller?.setSystemBarsAppearance(0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                else
                    controller?.setSystemBarsAppearance(
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            } else {
                var vis = window.decorView.systemUiVisibility
                vis = if (!accentIsLight)
                    vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                else
                    vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.decorView.systemUiVisibility = vis
            }

            // Color the status bar (transparent if you have a top-bar background behind it)
            val activity = context as? BaseActivity
            val topBarBackground = activity?.findViewById<View?>(R.id.top_bar_background)
            // Mirrors tintToolbar: when top_bar_background exists, the status bar stays
            // transparent so the animated view shows through it.
            if (topBarBackground != null) {
                window.statusBarColor = Color.TRANSPARENT
            } else {
                window.statusBarColor = primary
            }

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                // A translucent status flag would override statusBarColor, and
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the color set above to be drawn.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // The window background is white for any primary other than exactly Color.TRANSPARENT,
            // and is removed otherwise.
            window.setBackgroundDrawable(if (primary != Color.TRANSPARENT) ColorDrawable(Color.WHITE) else null)

            val act = context as? Activity
            act?.let {
                // The recents task entry takes primary as its color. From API 28 the factory is
                // used; older versions use the deprecated constructor with no icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.setTaskDescription(TaskDescriptionFactory.create("Example Church", 0, primary))
                } else {
                    @Suppress("DEPRECATION")
                    it.setTaskDescription(
                        ActivityManager.TaskDescription("Example Church", null, primary)
                    )
                }
            }
        } else if (gravity == Gravity.BOTTOM) {
            // Below API 26, bottom gravity changes nothing on the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = primary

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val controller = window.decorView.windowInsetsController
                    if (!accentIsLight)
                        controller?.setSystemBarsAppearance(0,
                            android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                    else
                        controller?.setSystemBarsAppearance(
                            android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                } else {
                    var vis = window.decorView.systemUiVisibility
                    vis = if (!accentIsLight)
                        vis and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    else
                        vis or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    window.decorView.systemUiVisibility = vis
                }
            }
        }
    }

    // ------------------ Broadcast ------------------

    private fun broadcastTopBarStyle() {
        val p = palette ?: return
        var style: String
        val color = p.primaryColor
        val lightAccent = ColorUtils.hasContrast(p.primaryAccentColor, Color.WHITE)

        // Example: a transparent primary with an accent that does not contrast with white gives
        // transparentOnDark, and an opaque primary with a contrasting accent gives light.
        if (color == Color.TRANSPARENT)
            style = if (!lightAccent) "transparentOnDark" else "transparentOnLight"
        else if (!lightAccent)
            style = "dark"
        else
            style = "light"

        // The style is stored before broadcasting, so receivers reading primaryTopBarStyle on
        // TopBarStyleChanged see the new value.
        ApplicationInstance.getCurrentInstance().primaryTopBarStyle = style
        val i = Intent("TopBarStyleChanged").apply {
            putExtra("style", style)
        }
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(i)
    }

    // ------------------ Builder ------------------

    class Builder(contextIn: Context?) {
        private var context: Context? = contextIn
        private var primaryColor: Int? = null
        private var primaryAccentColor: Int? = null
        private var palette: ColorPalette? = null
        private var paletteName: String? = null
        private var target: Any? = null
        private var gravity = Gravity.NO_GRAVITY
        private var animate = false
        private var window: Window? = null

        fun gravity(g: Int) = apply { gravity = g }
        fun animate(a: Boolean) = apply { animate = a }
        fun primaryColor(c: Int?) = apply { primaryColor = c }
        fun primaryAccentColor(c: Int?) = apply { primaryAccentColor = c }
        fun palette(p: ColorPalette?) = apply { palette = p }
        fun paletteName(pn: String?) = apply { paletteName = pn }
        fun target(t: Any?) = apply { target = t }
        fun window(w: Window?) = apply { window = w }

        /**
         * An explicit window wins, and an Activity context supplies its own window. Any other
         * context leaves it null, which turns off the action mode and system bar tinting.
         */
        private fun resolveWindow(): Window? =
            window ?: (context as? Activity)?.window

        /**
         * Display options come from the activity's session instance, falling back to the theming
         * instance when the context is not an Activity or no session instance exists. Palettes are
         * ensured and validated before the name lookup, and any missing step returns null.
         */
        private fun resolvePalette(): ColorPalette? {
            val pn = paletteName ?: return null
            val displayOptions =
                ((context as? Activity)?.let { SessionUtil.getInstanceForActivity(it) } ?: ApplicationInstance.getInstanceForTheming())
                    ?.let {
                        it.displayOptions?.apply {
                            ensureColorPalettes()
                            validate()
                        }
                    }
                    ?: return null

            return displayOptions.getPalette(pn)
        }

        /**
         * Colors are applied right away as a side effect, and the palette actually used is
         * returned, or null when no source resolved.
         */
        fun build(): ColorPalette? {
            val colorizer = TopBarColorizer().apply {
                animate = this@Builder.animate
                context = this@Builder.context
                target = this@Builder.target
                gravity = this@Builder.gravity
                window = resolveWindow()
            }

            // Favor explicit palette > paletteName > primary+accent
            if (palette != null) {
                colorizer.palette = palette
            } else if (paletteName != null) {
                // A paletteName that fails to resolve leaves the palette null; it does not fall
                // back to primary and accent colors.
                colorizer.palette = resolvePalette()
            } else if (primaryColor != null && primaryAccentColor != null) {
                // A palette is built only when both colors are set, from their color strings.
                // Setting just one of them leaves the palette null and changes nothing.
                colorizer.palette = ColorPalette().apply {
                    primary = ColorUtils.toColorString(this@Builder.primaryColor!!)
                    primaryAccent = ColorUtils.toColorString(this@Builder.primaryAccentColor!!)
                }
            }

            // Runs only after every field, including the resolved window, is set, because
            // applyToTarget and the window routines read them directly.
            colorizer.applyToTarget()
            return colorizer.palette
        }
    }
}
