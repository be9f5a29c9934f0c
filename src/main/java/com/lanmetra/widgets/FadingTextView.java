/*
 * Configures a single-line text view to fade its overflowing edge instead of ending in an
 * ellipsis, and offers its text colour as setForegroundColor.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A one-line title whose overflow fades out at the edge instead of being cut. */
public class FadingTextView extends AppCompatTextView {

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		// Ellipsizing must be off for the fade to show; with an ellipsis, the text would end in
		// "..." and never overflow the edge.
		setEllipsize(null);
		setHorizontalFadingEdgeEnabled(true);
	}

	public void setForegroundColor(int color) {
		setTextColor(color);
	}
}
