/*
 * Provides small view helpers: inflating a layout without attaching it, switching between visible
 * and gone, and setting text that can hide its view.
 */
package com.lanmetra.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtil {
    public static View inflateRoot(int layoutId, ViewGroup parent, Context context) {
        // With attachToRoot false, the inflated root itself is returned, using layout params from
        // parent; the caller must add it.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(TextView view, CharSequence text, boolean hideIfEmpty) {
        view.setText(text);
        // Null or empty text hides the view with GONE, which frees its space. If hideIfEmpty is
        // false, visibility stays as it was.
        if (hideIfEmpty) setVisible(view, !TextUtils.isEmpty(text));
    }
}
