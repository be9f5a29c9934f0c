/*
 * Opens a content URI either inside the app, through a BrowserFragment hosted by BrowserActivity
 * (Internal style), or in another app through an ACTION_VIEW intent (External style). navigate
 * checks the URI in a fixed order: SAP URIs are turned into queued handlers, universal links go to
 * DeepLinkHandler, and only then does the style choose between launching the external intent and
 * the parent navigation. The fragment is created lazily and cached for Internal style only.
 * loadData never fetches anything itself; it marks the data complete and asks any existing
 * fragment to reload. The parcel format is super's data, then the URI, the style name, the
 * controls flag and the JSON, and readFromParcel must read them back in that same order.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.DeepLinkHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ConnectivityInfo;
import com.lanmetra.util.SessionUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;

import java.util.List;

import javax.annotation.Nullable;

public class BrowserHandler extends NavigationHandler {

	public static final String JSON_VALUE = "browser";
	public static final String CALLBACK_HOST = "callback";

	private static final String TAG = "BrowserHandler";

	public enum BrowserStyle {
		@SerializedName("internal")
		Internal,
		@SerializedName("external")
		External
	}

	public static class CallbackContent {

	}

	/**
	 * Only an https URI whose host equals the one fixed literal exactly is treated as a universal
	 * link; String.equals makes the check case-sensitive, and a null URI or a missing host gives
	 * false.
	 */
	private boolean isUniversalLink(Uri uri) {
		if (uri == null || !"https".equals(uri.getScheme())) {
			return false;
		}
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		else {
			return host.equals("sampleapp.example");
		}
	}

	/**
	 * Read from and written to JSON under the name contentUrl. When it is null, getIntent returns
	 * null for External style and loadData defers to super.
	 */
	@Expose
	@SerializedName("contentUrl")
	public Uri contentUri;

	@Expose
	public boolean showBrowserControls;

	@Expose
	protected BrowserStyle style = BrowserStyle.Internal;

	/**
	 * Expose(serialize = false) lets this field be read from JSON but keeps it out of JSON output.
	 */
	@Expose(serialize = false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;

	public Uri getContentUri() {
		return contentUri;
	}

	/**
	 * Stays null for External style; resetFragment clears it so that the next getFragment call
	 * builds a new BrowserFragment.
	 */
	protected HandlerFragment fragment = null;

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null && style == BrowserStyle.Internal) {
			fragment = new BrowserFragment(this);
		}
		return fragment;
	}

	@Nullable
	@Override
	public Intent getIntent(Context context) {
		// NEW_TASK is added below because starting an activity from a Context that is not an
		// Activity requires it.
		if (style != BrowserStyle.External) {
			return super.getIntent(context);
		}

		if (getContentUri() == null) return null;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(ConnectivityInfo.resolveUri(getContentUri()));
		return intent;
	}

	@Override
	protected Uri getRequestUri() {
		Uri uri = getContentUri();
		// When there is no content URI, the parent's request URI is used instead.
		return uri == null ? super.getRequestUri() : uri;
	}

	@Override
	public Class<?> getTargetActivityClass() {
		if (style == BrowserStyle.Internal) {
			return BrowserActivity.class;
		}
		else {
			return super.getTargetActivityClass();
		}
	}

	@Override
	public boolean loadData() {
		if (getContentUri() != null) {
			// No need to actually load anything; it will be done on the view
			dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;

			// With no fragment yet, only the data state changes. An existing fragment gets content
			// only while it is attached, since getActivity() is null once it is detached.
			if (fragment != null) {
				if (fragment instanceof BrowserFragment) {
					((BrowserFragment) fragment).setNeedsReload();
					if (needsReloadInitialContent) {
						((BrowserFragment) fragment).resetOriginalUrl();
					}
				}
				fragment.showLoading();
				if (fragment.getActivity() != null) {
					fragment.initializeContent();
				}
			}

			return true;
		}
		else {
			return super.loadData();
		}
	}

	@Override
	public void navigate(Context context, int errorString, int flags) {
		Uri contentUri = getContentUri();

		// Special case; SAP links
		if (context instanceof Activity && ActionHandler.isValidSapUri(contentUri)) {

			// The method returns after this branch even when no handlers were created, so a SAP
			// URI never reaches the browser.
			List<ActionHandler> handlers = ActionHandler.createSapActionItems(contentUri);

			if (handlers.size() > 0) {
				NavigationHandler.queueSapHandlers(handlers);
			}

			// Go no further
			return;
		}

		// Special case; universal links
		if (isUniversalLink(contentUri)) {
			DeepLinkHandler.INSTANCE.handleUri(contentUri, "browser_handler");
			return;
		}

		if (style == BrowserStyle.External) {
			Intent intent = getIntent(context);

			// && binds tighter than ||. A resolved URI whose scheme contains "http", which includes
			// https, is launched without checking resolveActivity; other schemes, or none, need an
			// activity that resolves.
			if (intent == null //
					|| (getContentUri() == null || intent.getData().getScheme() == null || !intent.getData().getScheme().contains("http")) //
							&& intent.resolveActivity(context.getPackageManager()) == null) {
				SessionUtil.showMessage(context, context.getString(errorString));
				return;
			}

			// The caller's flags are added on top of NEW_TASK, which getIntent already set.
			intent.addFlags(flags);

			context.startActivity(intent);
		}
		else {
			super.navigate(context, errorString, flags);
		}
	}

	@Override
	protected void onAuthRefreshSucceeded(boolean isAdditional) {
		// After an auth refresh the browser is marked for reload. When the controls are hidden,
		// the page currently shown is recorded as originalUrl.
		if (fragment instanceof BrowserFragment) {
			BrowserFragment fragment = (BrowserFragment) this.fragment;
			fragment.setNeedsReload();
			if (fragment.getWebView() != null && fragment.getWebView().getUrl() != null && !showBrowserControls) {
				fragment.originalUrl = fragment.getWebView().getUrl();
			}
		}
		super.onAuthRefreshSucceeded(isAdditional);
	}

	@Override
	public void readFromParcel(Parcel in) {
		// The reads must match the writes in writeToParcel one for one; any change in order shifts
		// every later value.
		super.readFromParcel(in);
		contentUri = StringUtil.parseUri(TAG, in.readString());
		style = BrowserStyle.valueOf(in.readString());
		// writeToParcel stores 1 or 0, so any positive value reads back as true.
		showBrowserControls = in.readInt() > 0;
		String json = in.readString();
		safeParseJson(json);
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	public void setFragment(HandlerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(contentUri != null ? contentUri.toString() : null);
		// A null style is written as Internal, so BrowserStyle.valueOf on read always gets a valid name.
		out.writeString((style == null ? BrowserStyle.Internal : style).name());
		out.writeInt(showBrowserControls ? 1 : 0);
		String json = toJson();
		out.writeString(json);
	}

	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();
}
