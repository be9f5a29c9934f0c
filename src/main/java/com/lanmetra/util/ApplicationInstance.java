/*
 * Manages one loaded app within a stack of app instances and runs its loading sequence. The static
 * methods forward to the shared app stack held by the app manager. Each instance holds its own
 * constants, display options, structure, triggers, auth providers and local cache, while the app
 * user handler is a single static shared by every instance. A load shows the loading screen,
 * fetches the optional app-states feed, and downloads the setup feed, first fetching environment
 * data when the guest token or setup URL template is blank. A successful setup parse starts the
 * root instance's session feed and this instance's structure feed. Outcomes reach the
 * AppLoadListener through onAppLoaded or onAppLoadError, with an AppLoadContext naming the stage
 * that failed.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import core.XmlStructureParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.DownloadCallback;
import network.FeedRequestOptions;
import network.KeyValuePair;

import promotion.PromotionManager;

/**
 * The appKey and states fields used below are not declared here, so they come from AppHandler;
 * appKey is set by the constructor and states is read by downloadAppFeed.
 */
public class ApplicationInstance extends AppHandler {
    /**
     * Key inside the constants map; getPushTokenUrl reads it only when notifications are switched
     * on.
     */
    public static final String KEY_PUSH_TOKEN_URL = "push_token_url";
    private static final String TAG = "ApplicationInstance";
    /**
     * Top-level keys of the setup JSON read by parseJsonData; the structure_url and chat_url keys
     * are instead looked up in the constants map, and the hash and url keys inside the
     * cache_manifest object.
     */
    private static final String KEY_AUTH_PROVIDERS = "auth_providers";
    private static final String KEY_STRUCTURE_URL = "structure_url";
    private static final String KEY_MANIFEST = "cache_manifest";
    private static final String KEY_MANIFEST_HASH = "hash";
    private static final String KEY_MANIFEST_URL = "url";
    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_CHAT_URL = "chat_url";
    private static final String KEY_APP_USER = "app_user";
    private static final String KEY_DISPLAYOPTIONS = "displayOptions";
    private static final String KEY_CAPTCHA = "captcha";
    /**
     * Once envDataAttemptCount reaches this value, downloadSetupFeed stops requesting environment
     * data and issues the setup call even with a blank token or template, and auth failures go
     * straight to the listener.
     */
    private static final int MAX_ENV_DATA_ATTEMPT_COUNT = 3;
    /**
     * Delay in milliseconds for posting the manifest initialization; with 0 the task runs on a
     * later pass of the looper, not inline.
     */
    private static final int DOWNLOAD_MANIFEST_DELAY = 0;

    /**
     * The static helpers from here to setCurrentInstance keep no state of their own; each forwards
     * to the app stack of the shared AppManager.
     */
    public static ApplicationInstance getCurrentInstance() {
        return AppManager.shared.getAppStack().getCurrentInstance();
    }

    public static ApplicationInstance getHomeInstance() {
        return AppManager.shared.getAppStack().getHomeInstance();
    }

    public static boolean hasInstanceForKey(String appKey) { return AppManager.shared.getAppStack().containsAppKey(appKey); }

    /**
     * Unlike hasInstanceForKey, this returns the existing instance for the key or adds a new one
     * to the stack.
     */
    public static ApplicationInstance getInstance(String key) {
        return AppManager.shared.getAppStack().findOrAddInstance(key);
    }

    public static ApplicationInstance getPrevInstance() { return AppManager.shared.getAppStack().getPreviousInstance(); }

    /**
     * Removes the current instance and returns it; popTo instead removes instances until the given
     * one is reached.
     */
    public static ApplicationInstance popInstance() {
        return AppManager.shared.getAppStack().removeCurrentInstance();
    }

    public static void popTo(ApplicationInstance app) {
        AppManager.shared.getAppStack().popInstancesUntil(app);
    }

    public static void saveStack() {
        AppManager.shared.getAppStack().saveStack();
    }

    public static void restoreSavedAppStack() {
        AppManager.shared.getAppStack().restoreSavedStack();
    }

    public static void removeSavedAppStack() {
        AppManager.shared.getAppStack().clearSavedStack();
    }

    public static ApplicationInstance getChatProviderInstance() {
        return AppManager.shared.getAppStack().getChatProviderInstance();
    }

    public static ApplicationInstance getRootInstance() {
        return AppManager.shared.getAppStack().getBaseInstance();
    }

    public static ApplicationInstance getSearchProviderInstance() {
        return AppManager.shared.getAppStack().getSearchProviderInstance();
    }

    public static int getInstanceCount() {
        return AppManager.shared.getAppStack().getInstanceCount();
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        AppManager.shared.getAppStack().setCurrentInstance(instance);
    }

    /**
     * Ensures the palettes exist before reading the theme palette, so a configured instance never
     * yields a palette from an unfilled DisplayOptions.
     */
    public static ColorPalette getThemePalette() {
        ApplicationInstance instance = getInstanceForTheming();
        instance.displayOptions.ensureColorPalettes();
        return instance.displayOptions.getPalette(DisplayOptions.KEY_THEME);
    }

    /**
     * Prefers the instance most recently used on the current activity's task, falls back to the
     * stack's current instance, and returns null only when both lookups give null.
     */
    public static ApplicationInstance getInstanceForTheming() {
        // NOTE: Get the most recently used instance on this same task
        ApplicationInstance instance = SessionUtil.getInstanceForTask(TheChurchApp.getCurrentActivity());
        if (instance == null) {
            instance = getCurrentInstance();
        }
        if (instance == null) {
            return null;
        }
        // Ensure that the color palettes are non-null
        instance.getDisplayOptions().ensureColorPalettes();
        return instance;
    }

    /**
     * Created in the constructor and filled with auth providers when the setup JSON has a non-null
     * auth_providers array.
     */
    private AuthManager authManager;
    /**
     * String-to-string map filled from the setup feed's constants object; parseConstants clears it
     * before each fill, so keys missing from a newer feed disappear.
     */
    protected HashMap<String, String> constants;
    /**
     * Null until a structure feed parses; hasStructure reports this, while getStructure creates an
     * empty one on demand.
     */
    private ApplicationStructure structure;

    /**
     * Static, so one app user is shared by all instances, and any instance's setup containing
     * app_user replaces it for all of them.
     */
    private static AppUserHandler appUser;

    private TriggerManager triggerManager;
    /**
     * Created lazily by getLocalCache using this instance's appKey.
     */
    private LocalCache localCache;

    /**
     * Connection bar state; showConnectionBar rewrites every field and then notifies observers.
     */
    public ConnectionBarData connectionBarData;

    /**
     * dispatchTriggers reads this on the root instance and skips the promotion while a showcase is
     * active there.
     */
    public ShowcaseContentHandler activeShowcaseHandler;
    /**
     * Keeps the captcha object from the setup feed; a feed without it leaves the previous value.
     */
    public JSONObject captchaConfig;

    public DisplayOptions displayOptions;

    /**
     * Filled on the root instance from the session feed; getSessionId always reads the root's
     * copy.
     */
    public SessionConstants sessionConstants;
    public String primaryTopBarStyle = null;

    /**
     * Counts environment-data requests made by downloadSetupFeed; it is only incremented here and
     * is compared with MAX_ENV_DATA_ATTEMPT_COUNT both there and in handleSetupCallError.
     */
    public int envDataAttemptCount;

    /**
     * Sets every field to its default first, then creates the constants map and the auth and
     * trigger managers; structure and local cache stay null and are created on first use.
     */
    public ApplicationInstance(String appKey) {
        this.authManager = null;
        this.structure = null;
        this.triggerManager = null;
        this.connectionBarData = new ConnectionBarData();
        this.activeShowcaseHandler = null;
        this.captchaConfig = null;
        this.displayOptions = new DisplayOptions();
        this.sessionConstants = null;
        this.primaryTopBarStyle = null;
        this.envDataAttemptCount = 0;

        this.appKey = appKey;
        this.constants = new HashMap<String, String>();
        this.authManager = new AuthManager();
        this.triggerManager = new TriggerManager();
    }

    /**
     * Non-container apps may first show the current promotion (enabled, display type 2, no
     * showcase on the root) and register the chat and overflow-menu views as trigger targets.
     * Trigger dispatch against the current activity then runs for every app.
     */
    public void dispatchTriggers() {
        if (!this.isContainerApp()) {
            if (PromotionManager.isEnabled() && PromotionManager.getCurrent() != null && PromotionManager.getCurrent().getDisplayType() == 2 && getRootInstance().activeShowcaseHandler == null) {
                PromotionManager.show();
            }

            // The chat trigger view is registered only when the chat provider instance has a
            // chat_url constant.
            if (getChatProviderInstance().isChatEnabled()) {
                this.getTriggerManager().registerTriggerView(TriggerKey.CHAT, R.id.menuitem_chat);
            }

            this.getTriggerManager().registerTriggerView(TriggerKey.KEBABMENU, R.id.overflow_button);
        }
        this.getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
    }

    /**
     * A non-null stored value wins; with none, only "app_version" falls back to a built-in string,
     * and any other key gives null. A null key returns null before the map is read.
     */
    public String getConstant(String key) {
        if (key == null)
            return null;

        if (this.constants != null && this.constants.get(key) != null) {
            return this.constants.get(key);
        }
        else if (key.equals("app_version")) {
            return "6.18.3";
        }
        else {
            return null;
        }
    }

    /**
     * Returns the push token URL only when the feature_notifications constant is exactly "1". A
     * JSON number 1 becomes "1" in parseConstants and matches, but a boolean true becomes "true"
     * and yields null.
     */
    @Override
    public String getPushTokenUrl() {
        HashMap<String, String> constants = this.getConstants();
        return ("1".equals(constants.get("feature_notifications"))) ? constants.get(KEY_PUSH_TOKEN_URL) : null;
    }

    public TriggerManager getTriggerManager() {
        return this.triggerManager;
    }

    /**
     * The base class answers false for both canBecomeHome and isContainerApp; dispatchTriggers,
     * downloadSessionFeed and downloadSetupFeed branch on isContainerApp.
     */
    public boolean canBecomeHome() {
        return false;
    }

    public boolean isContainerApp() {
        return false;
    }

    /**
     * Any non-null chat_url constant counts as enabled, including an empty string; isSearchEnabled
     * applies the same rule to search_url.
     */
    public boolean isChatEnabled() {
        return this.getChatUrl() != null;
    }

    public boolean isSearchEnabled() {
        return this.getSearchUrl() != null;
    }

    public void setTabVisibility(int tabs) {
    }

    public HashMap<String, String> getConstants() {
        return this.constants;
    }

    public String getChatUrl() {
        return getConstant(KEY_CHAT_URL);
    }

    public String getSearchUrl() {
        return getConstant("search_url");
    }

    /**
     * Setup and session requests carry the root instance's guest token as a Bearer Authorization
     * header, whichever instance makes the request.
     */
    public List<KeyValuePair> getCustomHeadersForSetupAndSession() {
        return Arrays.asList(
                new KeyValuePair("Authorization", String.format("Bearer %s", getRootInstance().getGuestToken()))
        );
    }

    /**
     * With a stack of root plus one child, the child is a sub-app and the root is not; an empty
     * stack makes every instance a non-sub-app.
     */
    public boolean getIsSubApp() {
        return ApplicationInstance.getInstanceCount() > 0 && ApplicationInstance.getRootInstance() != this;
    }

    /**
     * Compares against the effective default app key without regard to case; false when this key
     * is null or the default key is empty.
     */
    public boolean isDefaultApp() {
        String defaultAppKey = LanmetraApi.getEffectiveAppKey();
        return  this.appKey != null
                && StringUtil.isNotEmpty(defaultAppKey)
                && this.appKey.equalsIgnoreCase(defaultAppKey);
    }

    /**
     * True for a sub-app whose previous instance is absent or is not a container app.
     */
    @Override
    public boolean isLaunchedFromNetworkApp() {
        return this.getIsSubApp() && (ApplicationInstance.getPrevInstance() == null || !ApplicationInstance.getPrevInstance().isContainerApp());
    }

    /**
     * Creates the shared handler on first use; parseJsonData may later replace it with one built
     * from the setup feed.
     */
    public AppUserHandler getAppUser() {
        if (appUser == null) {
            appUser = new AppUserHandler();
        }
        return appUser;
    }

    /**
     * Uses the brand palette's primary color when ColorUtil accepts it; a missing palette or an
     * invalid string gives Color.TRANSPARENT.
     */
    public int getTintColor() {
        ColorPalette brandPalette = displayOptions.getPalette(DisplayOptions.KEY_BRAND);
        String primaryColorString = null;
        if (brandPalette != null) {
            primaryColorString = brandPalette.primary;
        }
        if (ColorUtil.isValidColor(primaryColorString))
            return Color.parseColor(primaryColorString);
        else
            return Color.TRANSPARENT;
    }

    public boolean hasStructure() {
        return this.structure != null;
    }

    /**
     * Calling this before the structure feed loads stores an empty structure, after which
     * hasStructure is true and a later structure parse failure is no longer reported as an error.
     */
    public ApplicationStructure getStructure() {
        if (this.structure == null) {
            this.structure = new ApplicationStructure();
        }
        return this.structure;
    }

    /**
     * Returning to null makes the next failed structure parse report an error to the listener
     * again.
     */
    public void resetStructure() {
        this.structure = null;
    }

    /**
     * Null until the root instance has parsed a session feed.
     */
    public String getSessionId() {
        return getRootInstance().sessionConstants != null ? getRootInstance().sessionConstants.getSessionId() : null;
    }

    /**
     * The session URL always comes from the root instance's constants, whichever instance asks.
     */
    protected String getSessionUrl() {
        return ApplicationInstance.getRootInstance().constants.get("session_url");
    }

    protected String getSetupUrl() {
        return LanmetraApi.getInstance().getFeedUrl(this.appKey);
    }

    public String getSetupUrlTemplate() {
        return AppManager.shared.getSetupUrlTemplate();
    }

    public String getGuestToken() {
        return AppManager.shared.getGuestToken();
    }

    /**
     * An empty key gives null. When the app_states_template_url constant is set, every "{appkey}"
     * becomes the upper-cased key, so key "ab1" with template "x/{appkey}" gives "x/AB1".
     * Locale.ROOT keeps the case mapping the same on every device locale. A missing template
     * returns that value unchanged.
     */
    public String getAppStatesUrl(String key) {
        if (!StringUtil.isNotEmpty(key)) {
            return null;
        }
        String appStatesUrl = getConstant("app_states_template_url");
        if (StringUtil.isNotEmpty(appStatesUrl)) {
            appStatesUrl = appStatesUrl.replace("{appkey}", key.toUpperCase(Locale.ROOT));
        }
        return appStatesUrl;
    }

    public String getStructureUrl() {
        return this.getConstants() != null ? this.getConstants().get(KEY_STRUCTURE_URL) : null;
    }

    public AuthManager getAuthManager() {
        return this.authManager;
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return this.displayOptions;
    }

    /**
     * All four fields are set before the single notifyChange, so observers never see a partly
     * updated bar.
     */
    public void showConnectionBar(boolean visible, boolean expanded, boolean canExpand, String text) {
        this.connectionBarData.setVisible(visible);
        this.connectionBarData.setExpanded(expanded);
        this.connectionBarData.setExpandable(canExpand);
        this.connectionBarData.setText(text);
        this.connectionBarData.notifyChange();
    }

    /**
     * Requests the structure URL from the constants and builds the structure from XML or JSON. A
     * success replaces the stored structure and reports onAppLoaded. A failure goes to
     * onAppLoadError only while no structure is held.
     */
    private void downloadStructureFeed(final AppLoadListener listener) {
        final ApplicationInstance appInstance = this;

        LanmetraApi.getInstance().loadFeed(
                this.getStructureUrl(),
                "setup",
                new FeedCallback() {
                    @Override
                    public void FeedLoaded(String feedContents, int httpStatus, Map headers, boolean fromCache) {
                        // Initialize the app structure
                        Exception parseException = null;
                        // Parses into a fresh object so the stored structure is left untouched
                        // until parsing has finished.
                        ApplicationStructure structure = new ApplicationStructure();
                        boolean success = false;

                        // Try parsing XML first if it looks like XML...
                        try {
                            // XML content is filled into the new structure by its own parser;
                            // other content goes through a Gson built from the structure's own
                            // builder.
                            if (StringUtil.isXml(feedContents)) {
                                XmlStructureParser parser = structure.getParser();
                                if (parser != null)
                                    parser.parse(feedContents, structure);
                            } else {
                                Gson gson = structure
                                        .createGsonBuilder()
                                        .create();
                                gson.fromJson(feedContents, ApplicationStructure.class);
                            }
                            success = true; // If we made it this far, we parsed it successfully.
                        } catch (Exception e) {
                            // NOTE: If we have already successfully loaded the structure from cache, there is no
                            // reason to panic when a feed load failure occurs during refresh.
                            parseException = e;
                        }

                        // A parse failure counts as an error only while this instance holds no
                        // structure yet; once a structure was loaded earlier, a failed refresh
                        // keeps it and does not call onAppLoadError.
                        if (!success && appInstance.structure == null) {
                            // Guarantees the listener receives a non-null exception even if none
                            // was caught.
                            if (parseException == null) {
                                parseException = new Exception("Structure failed to load");
                            }
                            // Routes through FeedLoadError so structure errors are reported in one
                            // place, then stops before the listener is told of a load.
                            this.FeedLoadError(parseException);
                            return;
                        }

                        // Set the structure
                        if (success) appInstance.structure = structure;

                        if (!LanmetraApi.isLaunchedFromSubApp() && !ApplicationInstance.getCurrentInstance().getIsSubApp()) {
                            // Check for an updated App Shortcut Manifest
                            // NOTE: We don't do this in sub-apps or when first launched from sub-apps
                            AppShortcutManager.getInstance().loadData();
                        }

                        // Also fires after a failed refresh that kept the earlier structure, so
                        // the listener sees a load, not an error.
                        if (listener != null) {
                            listener.onAppLoaded(appInstance);
                        }
                    }

                    // A not-modified response ends here without calling the listener.
                    @Override
                    public void FeedNotModified(String feedContents, Map headers) {
                        // NO-OP
                    }

                    // Reports with the Structure context; a null listener means the error is
                    // dropped.
                    @Override
                    public void FeedLoadError(Exception e) {
                        if (listener != null) {
                            listener.onAppLoadError(appInstance, AppLoadContext.Structure, e);
                        }
                    }
                });
    }

    /**
     * Posts to the root instance's session URL with the bearer headers, allowing cached responses.
     * downloadSetupFeed always calls this on the root instance.
     */
    public void downloadSessionFeed(final AppLoadListener listener)
    {
        FeedRequestOptions options = new FeedRequestOptions();
        options.noCache = false;
        options.method = "POST";
        options.headers = this.getCustomHeadersForSetupAndSession();

        final ApplicationInstance appInstance = this;
        LanmetraApi.getInstance().loadFeedWithOptions(this.getSessionUrl(), "sessions",
            new FeedCallback() {
                @Override public void FeedLoaded(String feedContents, int httpStatus, Map headers, boolean fromCache) {
                    // Drops the response when this app key has left the stack while the request
                    // was in flight.
                    if (!ApplicationInstance.hasInstanceForKey(appInstance.appKey))
                        return;

                    // The local cache reports to the same listener as the load.
                    appInstance.localCache.setDelegate(listener);

                    Exception parseException = null;
                    // Errors are checked in order: HTTP error status, then a null body, then a
                    // failure to parse the session JSON.
                    if (NetworkUtil.isErrorStatus(httpStatus)) {
                        parseException = new Exception(String.format("Http status %d", httpStatus));
                    } else if (feedContents == null) {
                        parseException = new Exception("Feed empty");
                    } else {
                        try {
                            // SESSIONS FEED
                            appInstance.sessionConstants = SessionConstants.fromJson(feedContents);
                        } catch (Exception e) {
                            parseException = e;
                        }
                    }

                    if (parseException != null) {
                        this.FeedLoadError(parseException);
                    } else {
                        // From here on the steps act on the current stack instance, which may
                        // differ from appInstance, since the session feed is loaded through the
                        // root.
                        ApplicationInstance instance = AppManager.shared.getAppStack().getCurrentInstance();
                        if (PushUtil.isPendingActivation(instance)) {
                            // ApplicationInstance has just become active
                            // run code that was skipped before loading finished
                            PushUtil.completeActivation(instance);
                        }
                        // Device registration and default app key changes happen only for a
                        // current instance that is not a container app.
                        if (!instance.isContainerApp()) {
                            // Add the device if it doesn't already exist
                            if (PushUtil.getRegisteredDevice(instance) == null) {
                                PushUtil.registerDevice(instance);
                            }
                            // Change the default appKey to the new app if not already set
                            if (!LanmetraApi.isCurrentAppKey(instance)) {
                                LanmetraApi.setDefaultAppKeyFrom(instance);
                            }
                        }
                        // Make the SessionUtil store a cached version of the session ID
                        SessionUtil.cacheSessionId();
                        // Upload important device info to our server
                        AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
                    }
                }
                // Reports only when the current instance's constants map is null; while that map
                // exists, a session failure reaches no listener.
                @Override public void FeedLoadError(Exception e) {
                    if (ApplicationInstance.getCurrentInstance().constants == null) {
                        listener.onAppLoadError(appInstance, AppLoadContext.Session, e);
                    }
                }
                @Override public void FeedNotModified(String s, Map headers) { }
            }, options);
    }

    /**
     * Shows the loading screen when the current activity is the main one, then starts the
     * app-states and setup downloads one after the other without waiting for either.
     */
    public void load(Context context, AppLoadListener listener) {
        // Display the loading spinner view
        if ( TheChurchApp.getCurrentActivity() instanceof MainActivity) {
            ((MainActivity)TheChurchApp.getCurrentActivity()).showLoadingScreen();
        }
        downloadAppFeed();
        downloadSetupFeed(context, listener);
    }

    /**
     * Fetches loading-state data only for a non-root current instance whose key matches this one,
     * outside builder preview, and only when its states lack a LOADING navigation item.
     */
    private void downloadAppFeed() {
        if (LanmetraApi.getBuilderPreview() != null) {
            return;
        }
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return;
        }
        if (currentInstance == ApplicationInstance.getRootInstance()) {
            return;
        }
        if (currentInstance.appKey == null || !currentInstance.appKey.equals(this.appKey)) {
            return;
        }
        if (currentInstance.states != null
                && currentInstance.states.getNavigationItemForState(NavigationItemState.LOADING) != null) {
            // AppInfo already contains Loading destination
            return;
        }
        FeedRequestOptions options = new FeedRequestOptions();
        options.noCache = true;

        // The URL comes from the root instance's template; getAppStatesUrl can give null when that
        // constant is missing.
        String contentUrl = ApplicationInstance.getRootInstance().getAppStatesUrl(this.appKey);
        AppManager.createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] downloadedContent, int httpStatus, Map headers, boolean fromCache, boolean validated) {

                // Ignores error statuses, empty bodies, and responses arriving after the current
                // instance has changed to another app key.
                if (NetworkUtil.isErrorStatus(httpStatus) || downloadedContent == null || !appKey.equals(getCurrentInstance().appKey)) {
                    return;
                }

                // Parses into the current instance, whose key was just checked to equal this one,
                // then shows the loading screen again.
                getCurrentInstance().safeParseJson(new String(downloadedContent));

                if (TheChurchApp.getCurrentActivity() instanceof MainActivity ) {
                    ((MainActivity)TheChurchApp.getCurrentActivity()).showLoadingScreen();
                }
            }
            @Override
            public void onError(Exception e) {
                // Just ignore, since this feed is not essential.
            }
        }).download(contentUrl, null, options);
    }

    /**
     * Java binds && tighter than ||, so the setup call proceeds when token and template are both
     * non-empty, or when attempts are used up. Example: count 0 and a blank token make the count 1
     * and load environment data; its onRetry re-enters here, and after three such rounds the count
     * is 3 and setup proceeds anyway.
     */
    public void downloadSetupFeed(final Context context, final AppLoadListener listener)
    {
        // If the setup url template and/or the guest token is blank try re-triggering the download of environment data
        if (StringUtil.isNotEmpty(getGuestToken()) && StringUtil.isNotEmpty(getSetupUrlTemplate()) || envDataAttemptCount >= MAX_ENV_DATA_ATTEMPT_COUNT) {
            Log.d(TAG, "Making API setup call: " + this.getSetupUrl());

        } else {
            // Incremented before the request so that repeated onRetry calls stop at
            // MAX_ENV_DATA_ATTEMPT_COUNT.
            envDataAttemptCount = envDataAttemptCount + 1;
            final ApplicationInstance appInstance = this;
            AppManager.shared.loadEnvironmentData(context, new RetryCallback() {
                @Override
                public void onRetry() {
                    appInstance.downloadSetupFeed(context, listener);
                }
            });
            // Setup resumes only through onRetry; nothing else reaches the listener on this path.
            return;
        }

        // Container apps have both bars hidden before setup content arrives.
        if (this.isContainerApp()) {
            this.displayOptions.showBottomBar = false;
            this.displayOptions.showTopBar = false;
        }

        // Skips the cache and asks for revalidation; the validated flag handed to onComplete then
        // tells parseJsonData to skip the cache manifest and triggers.
        FeedRequestOptions options = new FeedRequestOptions();
        options.noCache = true;
        options.headers = this.getCustomHeadersForSetupAndSession();
        options.revalidate = true;

        final ApplicationInstance appInstance = this;
        AppManager.createDownloader(new DownloadCallback() {
            @Override
            public void onComplete(byte[] downloadedContent, int httpStatus, Map headers, boolean fromCache, boolean validated) {
                // The delegate is set before the error check, so the listener receives cache
                // callbacks on both the success path and the error path.
                appInstance.getLocalCache().setDelegate(listener);

                // Error statuses and empty bodies go to the shared error handler together with the
                // status and headers.
                if (NetworkUtil.isErrorStatus(httpStatus)  || downloadedContent == null) {
                    appInstance.handleSetupCallError(context, httpStatus, headers, null, listener);
                    return;
                }

                try {

                    String downloadedContentString = new String(downloadedContent);
                    // Set constants, display_options and settings from here so the app can render
                    // before the structure has loaded
                    appInstance.parseJsonData(downloadedContentString, validated);
                    // Download the session feed, then the structure feed
                    ApplicationInstance.getRootInstance().downloadSessionFeed(listener);

                    // Starts right after the session request without waiting for it, so the
                    // session and structure feeds load concurrently.
                    appInstance.downloadStructureFeed(listener);

                } catch (JSONException e) {
                    // Catches malformed setup JSON and the missing structure_url that
                    // parseJsonData turns into a JSONException.
                    appInstance.handleSetupCallError(context, httpStatus, headers, e, listener);
                }
            }

            @Override
            public void onError(Exception e) {
                // A status of -1 and null headers mark a failure with no HTTP response.
                appInstance.handleSetupCallError(context, -1, null, e, listener);
            }
        }).download(this.getSetupUrl(), null, options);
    }

    /**
     * Each value is read with getString, so non-string JSON values are stored as text; for
     * example, 1 is stored as "1", which getPushTokenUrl compares against.
     */
    private void parseConstants(JSONObject constantsJson) throws JSONException
    {
        // Remove any existing data
        this.constants.clear();

        Iterator<?> iter = constantsJson.keys();
        // Iterate through the json object and set the constant values
        // The keys of the json object are the constant names themselves
        while( iter.hasNext() ){
            String key = (String)iter.next();
            String value = constantsJson.getString(key);
            this.constants.put(key, value);
        }
    }

    /**
     * An auth failure with attempts left clears the environment data, re-enters downloadSetupFeed,
     * logs and returns without telling the listener. After the limit, an auth failure clears the
     * data, logs and falls through. Every other failure goes straight to onAppLoadError with the
     * Setup context.
     */
    private void handleSetupCallError(Context context, int statusCode, Map<String, String> headers, Exception exception, AppLoadListener listener) {
        if (NetworkUtil.isAuthErrorStatus(statusCode) && envDataAttemptCount < MAX_ENV_DATA_ATTEMPT_COUNT) {
            // Delete the environment data so a new attempt will be made
            AppManager.shared.setEnvironmentData(null);
            // Built before the retry and used only when the failure event is logged.
            String description = String.format("%s app setup failed. Guest token invalid|expired. Attempting to get a new guest token...", this.appKey);

            // Re-trigger environment data download call
            this.downloadSetupFeed(context, listener);
            // log event
            if (this.shouldLogFeedLoadError()) {
                HashMap<String, Object> params = this.getParamsForLogEvent();
                params.put("error_description", description);
                EventLogger.INSTANCE.logEvent("feed_load_error", params);
            }
            return;
        }

        if (NetworkUtil.isAuthErrorStatus(statusCode) && envDataAttemptCount >= MAX_ENV_DATA_ATTEMPT_COUNT) {
            // Delete the environment data
            AppManager.shared.setEnvironmentData(null);
            if (this.shouldLogFeedLoadError()) {
                HashMap<String, Object> params = this.getParamsForLogEvent();
                params.put("error_description", "Auth failed for setup call. Too many token refresh attempts.");
                EventLogger.INSTANCE.logEvent("feed_load_error", params);
            }
        }

        // The exception is null when the failure was an error status or an empty body.
        listener.onAppLoadError(this, AppLoadContext.Setup, exception);
    }

    /**
     * optString with a null default leaves url and hash null when the manifest omits them; the
     * manifest is set on the cache later, through a Handler.
     */
    private void initializeLocalCache(JSONObject cacheInfo) {

        // Parse the cache manifest info
        String url = cacheInfo.optString(KEY_MANIFEST_URL, null);
        String hash = cacheInfo.optString(KEY_MANIFEST_HASH, null);

        // Initialize the cache's pending manifest
        final LocalCache cache = getLocalCache();

        // Handler's no-argument constructor throws on a thread without a Looper, so one is
        // prepared first.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cache.initializePendingManifest(url, hash);
            }
        }, DOWNLOAD_MANIFEST_DELAY);
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getTitle() {
        // Only the root instance falls back to the default title; other instances without a title
        // constant return it null or empty.
        String title = this.getConstant("title");
        if (!StringUtil.isNotEmpty(title) && this == getRootInstance()) {
            // Use the default app title
            title = "Sample Church App";
        }
        return title;
    }

    /**
     * Created on first use, keyed by this instance's appKey.
     */
    public LocalCache getLocalCache() {
        if (this.localCache == null) {
            this.localCache = new LocalCache(this.appKey);
        }
        return this.localCache;
    }

    /**
     * Constants are parsed first because the structure_url check reads them. getJSONObject throws
     * JSONException when "constants" is missing, so such a feed fails as a setup error.
     */
    private void parseJsonData(String json, boolean validated) throws JSONException {

        JSONObject jsonObject = new JSONObject(json);

        JSONObject constants = jsonObject.getJSONObject("constants");
        if (constants != null && this.constants != null) {
            this.parseConstants(constants);
        }

        // The structure_url must exist
        if (this.getStructureUrl() == null) {
            throw new JSONException("Setup result for appKey \"" + this.appKey + "\" does not contain " + KEY_STRUCTURE_URL);
        }

        // ensureColorPalettes and validate run whether or not the feed has display options, so
        // palettes exist for getThemePalette afterwards.
        if (jsonObject.has(KEY_DISPLAYOPTIONS)) {
            JSONObject displayOptions = jsonObject.getJSONObject(KEY_DISPLAYOPTIONS);
            if (displayOptions != null) {
                this.displayOptions.parseJson(displayOptions.toString());
            }
        }

        this.displayOptions.ensureColorPalettes();
        this.displayOptions.validate();

        // The cache manifest and triggers are applied only when the downloader does not report the
        // response as validated.
        if (jsonObject.has(KEY_MANIFEST) && !validated) {
            JSONObject cacheManifest = jsonObject.getJSONObject(KEY_MANIFEST);
            if (cacheManifest != null) {
                this.initializeLocalCache(cacheManifest);
            }
        }

        if (jsonObject.has(KEY_TRIGGERS) && !jsonObject.isNull(KEY_TRIGGERS) && !validated) {
            JSONArray triggers = jsonObject.getJSONArray(KEY_TRIGGERS);
            if (triggers != null) {
                this.getTriggerManager().parseJson(triggers.toString());
            }
        }

        // Replaces the app user shared by all instances; a JSON null here makes getJSONObject
        // throw, and the whole setup is reported as failed.
        if (jsonObject.has(KEY_APP_USER)) {
            JSONObject appUser = jsonObject.getJSONObject(KEY_APP_USER);
            if (appUser != null) {
                ApplicationInstance.appUser = AppUserHandler.createWithJson(appUser.toString());
            }
        }

        // A JSON null for auth_providers is skipped, leaving the providers parsed earlier in
        // place.
        if (jsonObject.has(KEY_AUTH_PROVIDERS) && !jsonObject.isNull(KEY_AUTH_PROVIDERS)) {
            JSONArray authProviders = jsonObject.getJSONArray(KEY_AUTH_PROVIDERS);
            if (authProviders != null) {
                this.getAuthManager().parseProviders(authProviders.toString());
            }
        }


        // Stores the captcha object as given; a missing or null captcha keeps the earlier config.
        if (jsonObject.has(KEY_CAPTCHA) && !jsonObject.isNull(KEY_CAPTCHA)) {
            JSONObject captcha = jsonObject.getJSONObject(KEY_CAPTCHA);
            if (captcha != null) {
                this.captchaConfig = captcha;
            }
        }
    }
}
