/*
 * Names the states that NavigationItemStates looks items up by.
 */
package com.lanmetra.thechurchapp.handlers.common;

/** States an app announces items for; the JSON key is the lower-case name. */
public enum NavigationItemState {
	LOADING
}
