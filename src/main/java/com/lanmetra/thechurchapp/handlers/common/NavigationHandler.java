/*
 * Base of content handlers. It maps type names to handler classes and builds handlers from JSON,
 * then opens them as screens or in a cached fragment. It downloads each feed into the handler's
 * own fields and drains the shared pending-action queue into MainActivity. Equality, hashing and
 * parcelling all go through toJson, so only exposed fields count.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.home.HomeHandler;
import com.lanmetra.thechurchapp.handlers.list.ListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.util.AppManager;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.SessionUtil;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.DownloadCallback;
import network.FeedRequestOptions;

/**
 * A handler that shows content: as a tab (its fragment) or as its own screen (navigate). Two
 * handlers are equal when they show the same content (same class, same JSON).
 */
public class NavigationHandler extends ActionHandler implements Parcelable {

	/** Intent extras: the handler itself (Parcelable), or its type name and JSON. */
	public static final String EXTRA_HANDLER = "handler";
	/**
	 * Read together by getSapHandlerFromIntent; when EXTRA_HANDLER_TYPE is present, the parcelled
	 * handler is ignored.
	 */
	public static final String EXTRA_HANDLER_TYPE = "handlerType";
	public static final String EXTRA_HANDLER_JSON = "handlerJson";

	/**
	 * Type names as they appear in JSON, SAP paths and universal links. CommonTypeAdapters also
	 * searches this map backwards to tag written handlers. Adding a type needs an entry here and a
	 * no-argument constructor.
	 */
	public static final Map<String, Class<? extends NavigationHandler>> TYPES = new LinkedHashMap<>();
	static {
		TYPES.put(BrowserHandler.JSON_VALUE, BrowserHandler.class);
		TYPES.put("pdf", PDFHandler.class);
		TYPES.put("playlist", PlaylistHandler.class);
		TYPES.put("list", ListHandler.class);
		TYPES.put("home", HomeHandler.class);
		TYPES.put("app", AppHandler.class);
		TYPES.put("chat", ChatHandler.class);
		TYPES.put("notification", NotificationHandler.class);
	}

	@Expose
	protected TopBarStyle topBarStyle;

	/**
	 * Set by onAuthRefreshSucceeded: true after a primary refresh, false after an additional one.
	 */
	protected boolean needsReloadInitialContent;

	/**
	 * Not exposed, so the fragment never reaches JSON, equality or a parcel.
	 */
	private HandlerFragment cachedFragment;

	/** The handler for a type name filled from the JSON (which may be null); null for an unknown type. */
	public static NavigationHandler CreateHandler(String type, String json) {
		Class<? extends NavigationHandler> handlerClass = TYPES.get(type);
		if (handlerClass == null) return null;
		try {
			// Needs a no-argument constructor that reflection can call; otherwise this throws
			// IllegalStateException instead of returning null.
			NavigationHandler handler = handlerClass.getDeclaredConstructor().newInstance();
			handler.safeParseJson(json);
			return handler;
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(type + " handler cannot be created", e);
		}
	}

	public static void navigate(String type, String json, Context context) {
		NavigationHandler handler = CreateHandler(type, json);
		if (handler != null) navigate(handler, context);
	}

	/** Opens the handler from any context (a new task when it isn't an Activity). */
	public static void navigate(NavigationHandler handler, Context context) {
		// The flags are 0 from an Activity and FLAG_ACTIVITY_NEW_TASK otherwise, because a
		// non-Activity context can only start an activity in a new task.
		handler.navigate(context, R.string.error_content_is_unavailable, context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static void navigateOrShowError(NavigationHandler handler, Context context, int errorString, int flags) {
		if (handler == null) SessionUtil.showMessage(context, context.getString(errorString));
		else handler.navigate(context, errorString, flags);
	}

	/** Queues the handlers for the main screen, which carries them out once its content is shown. */
	public static void queueSapHandlers(List<ActionHandler> handlers) {
		// Queued first, so the handlers survive when no ready main screen exists; the next
		// runPendingActions call runs them.
		TheChurchApp.pendingActions.addAll(handlers);
		runPendingActions(TheChurchApp.getCurrentActivity());
	}

	public static void runPendingActions(Activity activity) {
		// Runs only on a MainActivity whose content is initialised; any other call leaves the
		// queue untouched.
		if (!(activity instanceof MainActivity) || !((MainActivity) activity).isContentInitialized) return;
		// A link to another app, parked while no main screen was shown, loads that app first; its
		// screen then carries out the queued handlers
		String pendingKey = DeepLinkHandler.INSTANCE.consumePending();
		if (pendingKey != null) {
			// The queue is left as it is for the newly launched app's screen.
			MainActivity.launch(pendingKey, activity, 0);
			return;
		}
		// Drains oldest first; handlers queued while navigating are run by the same loop.
		while (!TheChurchApp.pendingActions.isEmpty()) {
			((MainActivity) activity).navigateTo((ActionHandler) TheChurchApp.pendingActions.remove(0));
		}
	}

	public static List<ActionHandler> getSapHandlersFromUri(Uri uri) {
		// Null for a non-SAP URI, an empty list for a SAP URI with no known type.
		return isValidSapUri(uri) ? createSapActionItems(uri) : null;
	}

	public static ActionHandler getSapHandlerFromIntent(Intent intent) {
		String type = intent.getStringExtra(EXTRA_HANDLER_TYPE);
		// A type extra wins over a parcelled handler, and an unknown type gives null.
		return type != null ? CreateHandler(type, intent.getStringExtra(EXTRA_HANDLER_JSON)) : intent.getParcelableExtra(EXTRA_HANDLER);
	}

	protected HandlerFragment createFragment() {
		return new HandlerFragment(this);
	}

	public HandlerFragment getFragment() {
		// Created once per handler and reused until resetFragment clears it.
		if (cachedFragment == null) cachedFragment = createFragment();
		return cachedFragment;
	}

	public void resetFragment() {
		cachedFragment = null;
	}

	public TopBarStyle getTopBarStyle() {
		return topBarStyle;
	}

	public String getTitle() {
		return null;
	}

	/** Tapping the title reloads the content. */
	public void onActionItemClicked(int itemId) {
		if (itemId == Constants.ACTIONBAR_TITLE_ID) loadData();
	}

	public Uri getFeedUri() {
		return null;
	}

	protected Uri getRequestUri() {
		// Subclasses may request a URI other than their feed URI; null means there is nothing to
		// download.
		return getFeedUri();
	}

	/** The activity that shows this handler as its own screen (BaseActivity hosts any handler's fragment). */
	public Class<?> getTargetActivityClass() {
		return BaseActivity.class;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, getTargetActivityClass()).putExtra(EXTRA_HANDLER, this);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public void navigate(Context context, int errorString, int flags) {
		Intent intent = getIntent(context);
		try {
			// A subclass returning null from getIntent gets the same error message as a missing
			// activity.
			if (intent == null) throw new ActivityNotFoundException("no screen for " + getClass().getSimpleName());
			context.startActivity(intent.addFlags(flags));
		}
		catch (ActivityNotFoundException e) {
			SessionUtil.showMessage(context, context.getString(errorString));
		}
	}

	/** Downloads the request URI (its JSON fills this handler), then shows the content. */
	public boolean loadData() {
		Uri uri = getRequestUri();
		// With nothing to fetch, the content counts as loaded at once, and false tells the caller
		// no download began.
		if (uri == null) {
			dataState = DataState.DOWNLOAD_COMPLETE;
			refreshFragment();
			return false;
		}
		dataState = DataState.DOWNLOADING;
		FeedRequestOptions options = new FeedRequestOptions();
		options.canCache = true;
		AppManager.createDownloader(new DownloadCallback() {
			@Override
			public void onComplete(byte[] data, int httpStatus, Map headers, boolean fromCache, boolean validated) {
				// Null data or an error status marks the download failed without touching the
				// fields.
				boolean ok = data != null && !NetworkUtil.isErrorStatus(httpStatus);
				// The response is parsed into this handler in place, so a feed may overwrite any
				// exposed field.
				if (ok) safeParseJson(new String(data, StandardCharsets.UTF_8));
				dataState = ok ? DataState.DOWNLOAD_COMPLETE : DataState.DOWNLOAD_FAILED;
				// Both outcomes refresh the fragment, so initializeContent also runs after a
				// failure and sees DOWNLOAD_FAILED.
				refreshFragment();
			}

			@Override
			public void onError(Exception e) {
				dataState = DataState.DOWNLOAD_FAILED;
				refreshFragment();
			}
		}).download(uri.toString(), null, options);
		return true;
	}

	private void refreshFragment() {
		// getFragment creates a fragment if none is cached; one with no activity is skipped.
		HandlerFragment fragment = getFragment();
		if (fragment != null && fragment.getActivity() != null) fragment.initializeContent();
	}

	protected void onAuthRefreshSucceeded(boolean isAdditional) {
		// isAdditional false sets the reload flag and true clears it; the data is then fetched
		// again either way.
		needsReloadInitialContent = !isAdditional;
		loadData();
	}

	@Override
	public boolean equals(Object o) {
		// Two handlers of one class with the same exposed fields are equal even when their
		// dataState or fragment differs.
		return o == this || o != null && o.getClass() == getClass() && toJson().equals(((NavigationHandler) o).toJson());
	}

	@Override
	public int hashCode() {
		// toJson runs on every call, so each hash costs a full serialisation.
		return toJson().hashCode();
	}

	public void readFromParcel(Parcel in) {
		// Reads only the JSON; HandlerCreator has already consumed the class name written first.
		safeParseJson(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getClass().getName());
		// Written as class name, then JSON, matching HandlerCreator and readFromParcel. dataState
		// is not written, so a rebuilt handler starts at NONE.
		out.writeString(toJson());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();

	/** Reads the class name written first, then lets that class read the rest. */
	public static class HandlerCreator implements Parcelable.Creator<NavigationHandler> {
		@Override
		public NavigationHandler createFromParcel(Parcel in) {
			try {
				// The class is loaded with NavigationHandler's class loader and built with its
				// no-argument constructor.
				NavigationHandler handler = (NavigationHandler) Class.forName(in.readString(), true, NavigationHandler.class.getClassLoader()).getDeclaredConstructor().newInstance();
				handler.readFromParcel(in);
				return handler;
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalStateException("handler cannot be read", e);
			}
		}

		@Override
		public NavigationHandler[] newArray(int size) {
			return new NavigationHandler[size];
		}
	}
}
