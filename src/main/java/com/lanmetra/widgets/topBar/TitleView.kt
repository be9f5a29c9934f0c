/*
 * Builds a frame holding one full-size, vertically centred 20sp text view with the current
 * instance's title, read once at construction.
 */
package com.lanmetra.widgets.topBar

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.util.ApplicationInstance

/** The main screen's title: the current app's title in its top bar's accent colour. */
class TitleView(context: Context) : FrameLayout(context) {
    init {
        val app = ApplicationInstance.getCurrentInstance()
        addView(TextView(context).apply {
            text = app.title
            textSize = 20f
            gravity = Gravity.CENTER_VERTICAL
            // Palettes are ensured first so getPalette can find the top bar's palette. Without a
            // palette, the default text colour stays.
            app.displayOptions.ensureColorPalettes()
            app.displayOptions.getPalette(DisplayOptions.KEY_TOP_BAR)?.let { setTextColor(it.primaryAccentColor) }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
