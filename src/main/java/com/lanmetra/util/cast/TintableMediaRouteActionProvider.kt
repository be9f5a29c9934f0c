/*
 * Tints the cast button's remote indicator with a stored colour. The tint is applied when the
 * provider creates its button, and again when the colour changes after the button already exists.
 */
package com.lanmetra.util.cast

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.R
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton

/**
 * The cast button's action provider; the button's indicator takes the top bar's foreground colour.
 */
class TintableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {
    /**
     * Null until setForegroundColor is called; while it is null, buttons keep the library's
     * default indicator.
     */
    private var foregroundColor: Int? = null

    override fun onCreateMediaRouteButton(): MediaRouteButton = super.onCreateMediaRouteButton().also { tint(it) }

    fun setForegroundColor(color: Int) {
        foregroundColor = color
        // mediaRouteButton is null before the button is created; onCreateMediaRouteButton then
        // applies the stored colour.
        mediaRouteButton?.let { tint(it) }
    }

    private fun tint(button: MediaRouteButton) {
        val color = foregroundColor ?: return
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource. A missing drawable leaves the button unchanged.
        val indicator = ContextCompat.getDrawable(context, R.drawable.mr_button_dark)?.mutate() ?: return
        DrawableCompat.setTint(indicator, color)
        button.setRemoteIndicatorDrawable(indicator)
    }
}
