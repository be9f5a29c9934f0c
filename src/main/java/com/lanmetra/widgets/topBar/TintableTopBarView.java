/*
 * Rebuilds its ripple background whenever the background or ripple colour changes, and recolours
 * its direct image and text children on request. The two colour setters share state: each keeps
 * the other's last value, so they may be called in either order.
 */
package com.lanmetra.widgets.topBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** A top-bar menu item's action view whose background, content and ripple follow the bar's palette. */
public class TintableTopBarView extends FrameLayout {

	private int backgroundColor;
	/**
	 * Both colours are 0 until set, so a background set before any ripple colour gets a
	 * transparent ripple.
	 */
	private int rippleColor;

	public TintableTopBarView(Context context) {
		super(context);
	}

	public TintableTopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTintBackgroundColor(int color) {
		backgroundColor = color;
		// With a null mask, the ripple is bounded by the ColorDrawable content.
		setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), new ColorDrawable(backgroundColor), null));
	}

	public void setRippleColor(int color) {
		rippleColor = color;
		// Reapplies the stored background, because a RippleDrawable's colour is fixed when the
		// drawable is built.
		setTintBackgroundColor(backgroundColor);
	}

	public void setTintForegroundColor(int color) {
		// Only direct children are tinted; views nested inside child layouts keep their colours. A
		// child that is neither an ImageView nor a TextView is skipped.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ImageView) {
				((ImageView) child).setImageTintList(ColorStateList.valueOf(color));
			}
			else if (child instanceof TextView) {
				((TextView) child).setTextColor(color);
			}
		}
	}
}
