/*
 * Builds service URLs and loads feeds for the current ApplicationInstance, alongside static
 * helpers that read app keys from preferences and assemble diagnostic text. Feed requests go to a
 * downloader made by AppManager, whose three outcomes are routed through deliverFeed,
 * deliverFeedError and deliverNotModified into the caller's FeedCallback. Most methods read
 * ApplicationInstance.getCurrentInstance(), so they act on whichever instance loadAppInstance last
 * made current. The effective app key comes from a screenshot key in preferences when it is set
 * and differs from the build's own key, otherwise from the stored default key.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityInfo;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.AppKeyUtil;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.SessionUtil;
import com.lanmetra.util.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import network.DownloadCallback;
import network.FeedRequestOptions;

public class LanmetraApi
{
	private static LanmetraApi instance = null;

	/**
	 * One formatter is shared by all callers; the constructor sets its time zone to the device
	 * default.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static void setDefaultAppKeyFrom(AppHandler appHandler) {
        // A null handler stores a null default key.
        saveDefaultAppKey(appHandler != null ? appHandler.appKey : null);
    }

    public static void saveDefaultAppKey(String appKey) {
        SharedPreferences.Editor prefsEditor = TheChurchApp.getAppPreferences().edit();
        prefsEditor.putString("defaultAppKey", appKey);
        // commit writes synchronously, so a following getEffectiveAppKey reads the new value.
        prefsEditor.commit();
    }

	/**
	 * Private, so getInstance is the only way in; device details are logged once when the
	 * singleton is first built.
	 */
	private LanmetraApi() {
		dateFormat.setTimeZone(TimeZone.getDefault());

		Log.d("AppCore", "android.os.Build.DEVICE: " + Build.DEVICE);
		Log.d("AppCore", "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
		Log.d("AppCore", "android.os.Build.MODEL: " + Build.MODEL);
		Log.d("AppCore", "android.os.Build.PRODUCT: " + getProductName());
		Log.d("AppCore", "android.os.Build.BRAND: " + Build.BRAND);
		Log.d("AppCore", "android.os.Build.DISPLAY: " + Build.DISPLAY);
		Log.d("AppCore", "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
	}

	private void deliverFeed(final String feed, final int responseCode, final Map responseHeaders, final FeedCallback callback, final boolean fromCache) {
		Log.d("AppCore", "Downloaded feed: \n" + feed);
		callback.FeedLoaded(feed, responseCode, responseHeaders, fromCache);
	}

	private void deliverFeedError(final Exception e, final String urlString, final String origin, final FeedCallback callback) {
		Log.d("AppCore", "Failed to download feed: " + urlString + " ERROR: " + e.toString());

		// Only errors whose message contains one of these three phrases also dispatch a report
		// carrying the URL and the current app key; every error, reported or not, reaches the
		// callback afterwards.
		if (e.getMessage() != null && (e.getMessage().contains("Failed to connect") || e.getMessage().contains("Chain validation failed")
				|| e.getMessage().contains("Cleartext HTTP traffic"))) {
			Bundle params = new Bundle();
			params.putString("name", "sentry");
			params.putString("error", String.format("SSL error: %s for %s", e.getMessage(), urlString));
			params.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);
			ReactPlatformBridge.dispatchCommonModuleCommand(params);
		}

		callback.FeedLoadError(e);
	}

	private void deliverNotModified(String feed, Map responseHeaders, FeedCallback callback)
	{
		callback.FeedNotModified(feed, responseHeaders);
	}

	/**
	 * The current app key is added only when it differs from the build's key, and the push token
	 * URL only when the instance constants contain it.
	 */
	public static void addDiagnosticPairs(List pairs){
		ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
		String currentAppKey = currentInstance.getAppKey();
		pairs.add(Pair.create("app build version", Build.VERSION.RELEASE));
		pairs.add(Pair.create("app release version", "6.18.3"));
		pairs.add(Pair.create("app key", "YOUR_APP_KEY"));

		if (!currentAppKey.equals("YOUR_APP_KEY")) {
			pairs.add(Pair.create("current app key", currentAppKey));
		}

		Map<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();

		if (constants.containsKey(ApplicationInstance.KEY_PUSH_TOKEN_URL)) {
			String pushTokenUrl = constants.get(ApplicationInstance.KEY_PUSH_TOKEN_URL);
			pairs.add(Pair.create("push_token_url", pushTokenUrl));
		}
	}

	private String urlEncode(String s) {
		try {
			// Every Java runtime must support UTF-8, so the catch branch, which returns the input
			// unencoded, is not expected to run.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return s;
		}
	}

	public static ArrayList getDiagnosticInfo()
	{
		// Pairs are appended in a fixed order: network data, this class's keys and versions, app
		// data, then cache data.
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		NetworkUtil.appendDiagnosticInfo(pairs);
		addDiagnosticPairs(pairs);
		TheChurchApp.appendDiagnosticInfo(pairs);
		LocalCache.debugAppendCacheData(pairs);

		return pairs;
	}

	public static String getDiagnosticInfoText()
	{
		ArrayList pairs = getDiagnosticInfo();
		StringBuilder builder = new StringBuilder();

		// Each pair becomes "first,second" followed by a carriage return, so ("app key", "K")
		// gives "app key,K\r".
		for (Object o : pairs) {
            Pair<String, String> pair = (Pair<String, String>) o;
            builder.append(pair.first);
			builder.append(',');
			builder.append(pair.second);
			builder.append('\r');
		}

		return builder.toString();
	}

	public static String getEffectiveAppKey()
	{
	    String screenshotAppKey = getScreenshotAppKey();

		// A missing screenshot key, or one equal to the build key, falls back to the stored
		// default key, and to an empty string when none is stored.
		if (screenshotAppKey == null || screenshotAppKey.equals("YOUR_APP_KEY")) {
			return TheChurchApp.getAppPreferences().getString("defaultAppKey", "");
		}

	    return screenshotAppKey;
	}

	public static String getFeedbackUrl()
	{
        // Diagnostic text such as "a,b\rc,d\r" loses its slashes and has carriage returns turned
        // into commas, giving "a,b,c,d,", before being URL encoded into the form field.
        String info = getDiagnosticInfoText();
        // Strip slashes
        info = info.replaceAll("/", "");

        // Replace line breaks with commas
        info = info.replaceAll(Character.toString('\r'), ",");

        info = NetworkUtil.urlEncode(info);
        return String.format("https://forms.vendor.example/forms/feedback/def/field139=%s", info);
	}

	public static LanmetraApi getInstance()
	{
		// The instance is created on the first call and the same object is returned afterwards.
		if (instance == null) {
			instance = new LanmetraApi();
		}

		return instance;
	}

	private String getOfflineSetupFile()
	{
		String offlineSetupFile = String.format("%s/%s", "", "");
		Log.d("AppCore", "Checking to see if offline setup file exists: " + offlineSetupFile);

		if (ConnectivityInfo.fileExists(offlineSetupFile)) {
			return offlineSetupFile;
		}

		return null;
	}

	private String getOfflineFile(String remotePath)
	{
		// A local copy under the offline directory is returned only when the file exists; null
		// sends the caller to the remote path.
		String offlineFile = String.format("%s/%s", "", remotePath);

		if (ConnectivityInfo.fileExists(offlineFile)) {
			return offlineFile;
		}

		return null;
	}

	private String getProductName()
	{
		// Spaces are replaced so the product name fits in a query parameter, for example "Tab Pro"
		// becomes "Tab_Pro".
		return Build.PRODUCT.replaceAll(" ", "_");
	}

	public static String getScreenshotAppKey()
	{
		return TheChurchApp.getAppPreferences().getString("SCREENSHOT_APP_KEY", null);
	}

	private String getUserQuery() {
		String uid = SessionUtil.getUserId();
		String suiid = SessionUtil.getSuiid();
		String userQuery;

		// With a user id the query has both values, so uid "7" and suiid "ab" give
		// "uid=7&suiid=ab"; without one only suiid is sent, and both are inserted as they are.
		if (uid != null) {
		    userQuery = String.format("uid=%s&suiid=%s", uid, suiid);
		} else {
			userQuery = String.format("suiid=%s", suiid);
		}

		return userQuery;
	}

	public static Boolean getDefaultFlag() {
		return false;
	}

	public static String getBuilderPreview() {
		return TheChurchApp.getAppPreferences().getString("BUILDER_PREVIEW", null);
	}

	public static boolean isLaunchedFromSubApp() {
		// The app counts as launched from a sub-app when the root instance's key differs from the
		// build key.
		return !AppKeyUtil.isSame(ApplicationInstance.getRootInstance().appKey, "YOUR_APP_KEY");
	}

	public static boolean isCurrentAppKey(AppHandler handler) {
	    String currentAppKey = getEffectiveAppKey();

		// The comparison ignores case, and an empty effective key or a handler without a key never
		// matches.
		if (handler != null && handler.appKey != null && StringUtil.isNotEmpty(currentAppKey) && handler.appKey.equalsIgnoreCase(currentAppKey)) {
	        return true;
	    }

	    return false;
	}

	public void loadFeed(String url, String origin, FeedCallback callback)
	{
		FeedRequestOptions requestOptions = new FeedRequestOptions();
		// loadFeed is loadFeedWithOptions with caching turned on.
		requestOptions.canCache = true;
		loadFeedWithOptions(url, origin, callback, requestOptions);
	}

	public void loadFeedWithOptions(final String feedUrlString, final String feedOrigin, final FeedCallback callback, FeedRequestOptions requestOptions)
	{
		// An empty or null URL never reaches the downloader; the error goes straight to the
		// callback through deliverFeedError.
		if (feedUrlString == null || feedUrlString.equals(""))
		{
			deliverFeedError(new Exception("Feed URL cannot be empty!"), feedUrlString, feedOrigin, callback);
			return;
		}

		requestOptions.origin = feedOrigin;
		Log.d("AppCore", "Making API feed call: " + feedUrlString);
		final String currentAppKey = ApplicationInstance.getCurrentInstance().appKey;

        DownloadCallback downloadCallback = new DownloadCallback() {

            @Override
			public void onComplete(byte[] data, int httpStatus, Map responseHeaders, boolean fromCache, boolean validated)
			{
				// Bytes are decoded with the platform default charset, and null data is delivered
				// as a null feed rather than as an error.
				String feed = data != null ? new String(data) : null;
			    deliverFeed(feed, httpStatus, responseHeaders, callback, fromCache);
			}

			@Override
			public void onError(Exception e)
			{
				deliverFeedError(e, feedUrlString, feedOrigin, callback);
			}

			@Override
			public void onNotModified(byte[] data, Map responseHeaders)
			{
                String feed = (data != null) ? new String(data) : null;
                deliverNotModified(feed, responseHeaders, callback);
			}

		};

        AppManager.createDownloader(downloadCallback).download(feedUrlString, null, requestOptions);
	}

	public void loadCachedFeed(final String cacheKey, final String origin, final FeedCallback callback)
	{
		// A null key skips the cache lookup; the error message then says "key", while a key with
		// no cached file gives "file".
		byte[] data = cacheKey != null ? LocalCache.getCachedFile(cacheKey) : null;

		if (data != null) {
            // Cached delivery uses a status of -1 and null headers.
            deliverFeed(new String(data), -1, null, callback, false);
		} else {
			String errorMessage = String.format("Feed cache %s should not be empty!", cacheKey == null ? "key" : "file");
			callback.FeedLoadError(new Exception(errorMessage));
		}
	}

	public String getCallbackUrl() {
		String callbackUrl = ApplicationInstance.getCurrentInstance().getConstants().get("callback_url");

		// Without a callback_url constant the URL is built from the effective key, or from the
		// current instance's key when the effective key is empty.
		if (!StringUtil.isNotEmpty(callbackUrl)) {
		    String effectiveAppKey = getEffectiveAppKey();
		    String appKey = !StringUtil.isNotEmpty(effectiveAppKey) ? ApplicationInstance.getCurrentInstance().appKey : effectiveAppKey;
			callbackUrl = String.format("https://t.vendor.example/callback/%s/", appKey);
		}

		return callbackUrl;
	}

	public String getWrappedUrl(final String url, final String handlerName) {
		// A local offline copy takes precedence; otherwise, without a wrapper_url constant, the
		// URL is returned unchanged.
		String offlineUrl = getOfflineFile(url);

		if (offlineUrl != null) {
			return offlineUrl;
		}

        String wrapperUrl = ApplicationInstance.getCurrentInstance().getConstants().get("wrapper_url");

		if (wrapperUrl == null) {
		    return url;
		} else {
            // The destination URL and handler name are URL encoded, while the device, version,
            // user query and keys are inserted as they are.
            String queryString = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s",
                    wrapperUrl, urlEncode(url), getProductName(), "6.18.3", getUserQuery(), "YOUR_APP_KEY", "YOUR_SUBWRAP_KEY", "YOUR_APP_KEY",
                    Build.VERSION.RELEASE, urlEncode(handlerName));

			return queryString;
		}
	}

	public String getSettingsUrl()
	{
		return ApplicationInstance.getCurrentInstance().getConstants().get("settings_url");
	}

	public String getFeedUrl(String appKey)
	{
		String offlineSetupFile = getOfflineSetupFile();
		String feedUrlFormat = AppManager.endpoints.getFeedUrlFormat();

		// An existing offline setup file wins; when there is no offline file and no feed URL
		// format, null is returned.
		if (offlineSetupFile != null || feedUrlFormat == null) {
			return offlineSetupFile;
		}

		String feedUrl = feedUrlFormat.replace("{app_key}", appKey);

		// When a screenshot key is set, the feed is requested with analytics=0.
		if (getScreenshotAppKey() != null) {
			feedUrl = String.format("%s?analytics=0", feedUrl);
		}

		return feedUrl;
	}

	public void loadAppInstance(Context context, String appKey, AppLoadListener callback)
	{
		if (StringUtil.isEmpty(appKey)) {
			Log.d("AppCore", "App Key Missing");
			return;
		}

		// The previous key is read before the switch, and only when an instance already exists.
		String prevAppKey = ApplicationInstance.getInstanceCount() > 0 ? ApplicationInstance.getCurrentInstance().appKey : null;
		ApplicationInstance applicationInstance = ApplicationInstance.getInstance(appKey);
		ApplicationInstance.setCurrentInstance(applicationInstance);

		// The broadcast is sent only for a switch between two different keys when neither of them
		// is the build key; it carries the previous key.
		if (prevAppKey != null && !AppKeyUtil.isSame(prevAppKey, applicationInstance.appKey) && !AppKeyUtil.isSame(prevAppKey, "YOUR_APP_KEY") && !AppKeyUtil.isSame(applicationInstance.appKey, "YOUR_APP_KEY")) {
			Intent intent = new Intent("ActiveAppKeyChanged");
            intent.putExtra("prevAppKey", prevAppKey);
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
		}

		// Loading starts only after the new instance has been made current and any change
		// broadcast has been sent.
		applicationInstance.load(context, callback);
	}
}
