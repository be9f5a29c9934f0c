/*
 * The Application class. It records the activity in front through lifecycle callbacks and counts
 * started activities, so it can time how long the app has been in the background. It counts main
 * screens through setUp and tearDown. Static helpers read and write three SharedPreferences files,
 * including the launch count that prepareStartup raises and startApp logs. onCreate resets the
 * static state and registers the lifecycle callbacks.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.util.AppManager;
import com.lanmetra.util.AppStartup;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.EventLogger;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The application: app-wide state, preferences and the activity currently in front. */
public class TheChurchApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
     */
    private static final long REFRESH_AFTER_MS = 30 * 60 * 1000;

    /** Actions waiting, first in first out, until the main screen's content is initialized. */
    public static final List<Object> pendingActions = new ArrayList<>();
    /** Link clicks still to be handled (loadClickData). */
    public static List<String> clickData = new ArrayList<>();

    private static Context appContext;
    /**
     * A weak reference, so the activity can still be collected; get() may return null.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * The number of main screens set up and not yet torn down.
     */
    private static int mainScreens;
    private static int startedActivities;
    /**
     * 0 means no background period has been recorded.
     */
    private static long backgroundSince;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Application-lifetime state starts fresh with the application
        AppManager.shared = new AppManager();
        pendingActions.clear();
        mainScreens = startedActivities = 0;
        backgroundSince = 0;
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void registerActivity(Activity activity) {
        // Replaces the previous entry; any activity that is created or resumed also becomes the
        // current one.
        currentActivity = new WeakReference<>(activity);
    }

    public static SharedPreferences getAppPreferences() {
        return appContext.getSharedPreferences("app_preferences", MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("player_preferences", MODE_PRIVATE);
    }

    public static SharedPreferences getMediaStatePreferences() {
        return appContext.getSharedPreferences("media_state", MODE_PRIVATE);
    }

    public static int getLaunchCount() {
        return getAppPreferences().getInt("launch_count", 0);
    }

    public static void prepareStartup() {
        // getLaunchCount returns 0 when nothing is stored, so the first call stores 1.
        getAppPreferences().edit().putInt("launch_count", getLaunchCount() + 1).apply();
    }

    public static void beginStartup() {
        AppStartup.begin();
    }

    public static void startApp(Activity activity) {
        registerActivity(activity);
        HashMap<String, Object> params = new HashMap<>();
        params.put("launch_count", getLaunchCount());
        EventLogger.INSTANCE.logEvent("app_launch", params);
    }

    public static void onSplashStopped() {
        android.util.Log.d("TheChurchApp", "Splash stopped; main screens open: " + mainScreens);
    }

    /** True unless a main screen is already up. */
    public static boolean shouldLaunchMainActivity() {
        return mainScreens == 0;
    }

    public static void setUp() {
        mainScreens++;
    }

    public static void tearDown() {
        mainScreens--;
    }

    /** True once the app has been in the background longer than the refresh interval. */
    public static boolean needsRefresh() {
        // Example: the last activity stops at elapsed time 10,000 ms; at 1,810,001 the difference
        // is 1,800,001, which is over the limit, so the result is true. A value of 0 always gives
        // false.
        return backgroundSince > 0 && SystemClock.elapsedRealtime() - backgroundSince > REFRESH_AFTER_MS;
    }

    /** Reloads the current app for the main screen in front. */
    public static void refreshData() {
        Activity activity = getCurrentActivity();
        if (activity instanceof AppLoadListener) {
            // Reloads only when the activity in front implements AppLoadListener; otherwise
            // nothing happens.
            ApplicationInstance.getCurrentInstance().load(activity, (AppLoadListener) activity);
        }
    }

    public static void markAsStarted() {
        // Clears the stop time, so needsRefresh stays false until the last activity stops again.
        backgroundSince = 0;
    }

    /** Reads the pending link clicks saved under "click_data" (a JSON array) and consumes them. */
    public static void loadClickData() {
        // If parsing fails partway, the clicks read so far stay in the list.
        clickData = new ArrayList<>();
        try {
            JSONArray clicks = new JSONArray(getAppPreferences().getString("click_data", "[]"));
            for (int i = 0; i < clicks.length(); i++) clickData.add(clicks.getString(i));
        } catch (Exception e) {
            android.util.Log.w("TheChurchApp", "Bad click data: " + e.getMessage());
        }
        // The key is removed whether or not parsing succeeded, so bad data is consumed too.
        getAppPreferences().edit().remove("click_data").apply();
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String permission) {
        Activity activity = getCurrentActivity();
        // Uses request code 1; without a current activity, nothing is requested.
        if (activity != null) ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
    }

    public static void appendDiagnosticInfo(List pairs) {
        // Adds Pair<String, String> entries to the raw list.
        pairs.add(Pair.create("launch count", String.valueOf(getLaunchCount())));
        pairs.add(Pair.create("device", Build.MANUFACTURER + " " + Build.MODEL));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        registerActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        registerActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop of the last started activity records the time. For example, with A and B
        // started the count is 2; B stopping leaves 1, and A stopping reaches 0 and records the
        // time.
        if (--startedActivities == 0) backgroundSince = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only when the destroyed activity is the current one, so an activity
        // registered later stays current.
        if (getCurrentActivity() == activity) currentActivity = new WeakReference<>(null);
    }
}
