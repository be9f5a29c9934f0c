/*
 * Tracks which app key each activity task was started for, resolves the app instance for an
 * activity, and keeps installation and session values in the app preferences. start must run for a
 * task's main activity before getInstanceForTask can find anything for that task.
 * getInstanceForActivity prefers the activity's own appKey extra and falls back to that task
 * mapping. The rest are small helpers: debug logging, hiding the keyboard, and showing a long
 * toast from any thread.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.UUID;

public class SessionUtil {
    // task id -> the app key the task's main screen was started for
    private static final SparseArray<String> taskAppKeys = new SparseArray<>();

    public static void start(Activity activity) {
        // A later start on the same task overwrites its key, and a missing extra stores null.
        // Entries are only added or replaced here, never removed.
        taskAppKeys.put(activity.getTaskId(), activity.getIntent().getStringExtra("appKey"));
    }

    /** The instance last started on the activity's task, when it is still on the stack. */
    public static ApplicationInstance getInstanceForTask(Activity activity) {
        // A null activity gives a null key, and an unknown key gives null instead of an error.
        String appKey = activity != null ? taskAppKeys.get(activity.getTaskId()) : null;
        return ApplicationInstance.hasInstanceForKey(appKey) ? ApplicationInstance.getInstance(appKey) : null;
    }

    public static ApplicationInstance getInstanceForActivity(Activity activity) {
        // activity must be non-null because its intent is read directly; only the task fallback
        // tolerates null.
        String appKey = activity.getIntent().getStringExtra("appKey");
        return ApplicationInstance.hasInstanceForKey(appKey) ? ApplicationInstance.getInstance(appKey) : getInstanceForTask(activity);
    }

    public static void cacheSessionId() {
        // Copies the root instance's session id, not the current instance's. A null id removes the
        // stored entry, since putString with null acts as remove.
        TheChurchApp.getAppPreferences().edit().putString("sessionId", ApplicationInstance.getRootInstance().getSessionId()).apply();
    }

    public static String getUserId() {
        // Assumes there is a current instance and it has an app user; if either is null, this
        // throws.
        return ApplicationInstance.getCurrentInstance().getAppUser().getUserId();
    }

    /** An id made once per installation. */
    public static String getSuiid() {
        String suiid = TheChurchApp.getAppPreferences().getString("suiid", null);
        // Created on the first call and saved with apply. apply updates the in-memory preferences
        // at once, so later calls return the same id even before the disk write finishes.
        if (suiid == null) {
            suiid = UUID.randomUUID().toString();
            TheChurchApp.getAppPreferences().edit().putString("suiid", suiid).apply();
        }
        return suiid;
    }

    public static void logDebug(String message) {
        Log.d("SessionUtil", message);
    }

    public static void hideSoftKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the view or the service is null. Flag 0 asks for no special hide
        // behaviour.
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the application context, so it works where no activity is at hand.
     */
    public static void showMessage(String message) {
        showMessage(TheChurchApp.getAppContext(), message);
    }

    public static void showMessage(Context context, String message) {
        // Uses the application context so the posted toast does not hold on to an activity that
        // may finish first.
        Context app = context.getApplicationContext();
        // Posting to the main looper lets background threads call this. The toast always appears
        // after the current call returns, even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
    }
}
