/*
 * Base of all handlers. It builds them from JSON by type name and from SAP links by path segment,
 * and copies JSON into and out of their exposed fields through Gson with CommonTypeAdapters.
 * dataState tracks a handler's download and is never serialized.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.lanmetra.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Something the app can do: built from JSON (a push's actions, a SAP link, a structure item) and
 * carried out by its subclasses. Only @Expose fields are read and written.
 */
public abstract class ActionHandler {

	public enum DataState { NONE, DOWNLOADING, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED }

	@Expose
	public String command;

	protected DataState dataState = DataState.NONE;

	/** The handler for a JSON object's "type" (see NavigationHandler.CreateHandler); null without one. */
	public static ActionHandler CreateHandler(String json) {
		if (json == null) return null;
		// json must be a JSON object; malformed JSON or any other kind makes Gson throw.
		JsonElement type = JsonParser.parseString(json).getAsJsonObject().get("type");
		// A type that is absent or not a primitive gives null; an unknown name gives null from
		// NavigationHandler.CreateHandler.
		return type == null || !type.isJsonPrimitive() ? null : NavigationHandler.CreateHandler(type.getAsString(), json);
	}

	public static boolean isValidSapUri(Uri uri) {
		return NetworkUtil.isSapAppUri(uri) || NetworkUtil.isLanmetraSapUri(uri);
	}

	/**
	 * scheme://sap/<handler type>[/<handler type>...]?<handler fields>: one handler per known type
	 * in the path, in order, each filled from the query (e.g. sap/app/browser?appKey=..&contentUrl=..).
	 */
	public static List<ActionHandler> createSapActionItems(Uri uri) {
		List<ActionHandler> handlers = new ArrayList<>();
		if (!isValidSapUri(uri)) return handlers;
		for (String type : uri.getPathSegments()) {
			// Every handler gets the whole query as JSON and keeps only its own exposed fields.
			// Unknown segments are skipped, so sap/app/unknown yields just the AppHandler.
			NavigationHandler handler = NavigationHandler.CreateHandler(type, NetworkUtil.queryToJson(uri.toString()));
			if (handler != null) handlers.add(handler);
		}
		return handlers;
	}

	public boolean shouldPopToMainTabsBeforeDeepLink() {
		return true;
	}

	private Gson gson(boolean intoThis) {
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(CommonTypeAdapters.ADAPTER_FACTORY);
		// The InstanceCreator hands Gson this object instead of a new one, so fromJson fills this
		// handler's fields in place.
		if (intoThis) builder.registerTypeAdapter(getClass(), (InstanceCreator<Object>) type -> this);
		return builder.create();
	}

	/** Fills this object's fields from the JSON in place; null or bad JSON changes nothing. */
	public void safeParseJson(String json) {
		if (json == null) return;
		try {
			// The result is dropped because it is this same object.
			gson(true).fromJson(json, getClass());
		}
		catch (RuntimeException e) {
			// not a JSON object of this handler
		}
	}

	public String toJson() {
		return gson(false).toJson(this);
	}
}
