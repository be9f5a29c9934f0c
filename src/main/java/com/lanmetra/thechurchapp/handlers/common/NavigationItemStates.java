/*
 * A map of items keyed by lower-cased state name, filled from JSON.
 */
package com.lanmetra.thechurchapp.handlers.common;

import java.util.HashMap;
import java.util.Locale;

/** An app's items by state, read from its app-states JSON: {"loading": {NavigationItem}}. */
public class NavigationItemStates extends HashMap<String, NavigationItem> {

	public NavigationItem getNavigationItemForState(NavigationItemState state) {
		// LOADING looks up "loading"; Locale.ROOT keeps the lower-casing the same under any device
		// locale, and a missing key gives null.
		return get(state.name().toLowerCase(Locale.ROOT));
	}
}
