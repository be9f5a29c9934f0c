/*
 * Describes an app by its key and opens it through MainActivity. While that app has a loaded
 * ApplicationInstance, its display options come from there. A plain handler reports no push URL
 * and no network-app launch, and its log events carry the key as app_key.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.util.ApplicationInstance;

import java.util.HashMap;

/** An app by its key ({"type":"app","appKey":"..."}); navigating opens that app. ApplicationInstance extends it. */
public class AppHandler extends NavigationHandler {

	@Expose
	public String appKey;

	@Expose
	private String title;

	@Expose
	public NavigationItemStates states;

	public AppHandler() {}

	@Override
	public String getTitle() {
		// The title comes only from the exposed JSON field; being private, subclasses cannot set
		// it.
		return title;
	}

	/** A plain handler has no push registration; the loaded instance has. */
	public String getPushTokenUrl() {
		return null;
	}

	public boolean isLaunchedFromNetworkApp() {
		return false;
	}

	/** The display options of this app once it is on the app stack. */
	public DisplayOptions getDisplayOptions() {
		// Null whenever no instance exists yet for appKey, so callers must handle a missing
		// result.
		return ApplicationInstance.hasInstanceForKey(appKey) ? ApplicationInstance.getInstance(appKey).getDisplayOptions() : null;
	}

	/** No feed errors are logged while screenshots are taken. */
	public boolean shouldLogFeedLoadError() {
		// Any non-null screenshot app key turns this logging off for every app.
		return LanmetraApi.getScreenshotAppKey() == null;
	}

	public HashMap<String, Object> getParamsForLogEvent() {
		// A new map on each call, so callers may add entries freely.
		HashMap<String, Object> params = new HashMap<>();
		params.put("app_key", appKey);
		return params;
	}

	/** Opening another app needs no home screen first. */
	@Override
	public boolean shouldPopToMainTabsBeforeDeepLink() {
		return false;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		return MainActivity.class;
	}

	@Override
	public void navigate(Context context, int errorString, int flags) {
		// MainActivity.launch gets the caller's flags, plus FLAG_ACTIVITY_NEW_TASK when the
		// context is not an Activity, because a non-Activity context can only start an activity in
		// a new task.
		MainActivity.launch(appKey, context, context instanceof Activity ? flags : flags | Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
