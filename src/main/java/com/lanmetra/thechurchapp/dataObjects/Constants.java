/*
 * Holds one shared id, the toolbar title's resource id; the private constructor prevents
 * instances.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.R;

public final class Constants {

	/** The toolbar's title view (a FadingTextView); also the item id a title tap reports. */
	public static final int ACTIONBAR_TITLE_ID = R.id.actionbar_title;

	private Constants() {}
}
