/*
 * A tappable entry that Gson reads from JSON: a title, an image set and a navigation handler.
 * CommonTypeAdapters chooses the handler's concrete class when the "handler" object is read.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

/** One entry of a structure or state list; its "handler" object is built by type (CreateHandler). */
public class NavigationItem {

	@Expose
	public String title;

	@Expose
	public ImageSet images;

	@Expose
	@SerializedName("handler")
	@JsonAdapter(CommonTypeAdapters.class)
	public NavigationHandler navigationHandler;
}
