/*
 * Sends the device's push token to an app's push token URL and registers the device at its
 * devices_url, both as JSON bodies built by deviceInfo. A token send requested before the instance
 * has a session is parked in pendingActivation under the upper-cased app key. completeActivation
 * clears that mark and retries, so it must be called once the session exists. Registration stores
 * the suiid in preferences only from the upload's completion callback, and getRegisteredDevice
 * reads that value back.
 */
package com.lanmetra.util;

import android.os.Build;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Push registration. The push token is the one the messaging service stored under "push_token" in
 * the app preferences; it is sent once the app has a session.
 */
public class PushUtil {
    /**
     * Holds upper-cased app keys whose token send is waiting for a session. Because it is a set,
     * repeated deferrals for one app leave a single entry. It is static, so all instances share
     * it.
     */
    private static final Set<String> pendingActivation = new HashSet<>();

    public static boolean shouldSendToken(ApplicationInstance instance) {
        return instance.getPushTokenUrl() != null && getToken() != null;
    }

    /**
     * The caller is expected to have checked shouldSendToken first; this method does not itself
     * check the URL or the token.
     */
    public static void sendToken(ApplicationInstance instance) {
        if (instance.getSessionId() == null) {
            // Sent by completeActivation once the session has loaded
            pendingActivation.add(instance.appKey.toUpperCase());
            return;
        }
        Map<String, Object> body = deviceInfo(instance);
        body.put("token", getToken());
        // The completion is null, so nothing is recorded after a successful post, unlike
        // registerDevice.
        AsyncDataUploader.postJson(instance.getPushTokenUrl(), new JSONObject(body).toString(), null);
    }

    /**
     * Keys are compared upper-cased, so "subapp1" and "SUBAPP1" share one mark.
     */
    public static boolean isPendingActivation(ApplicationInstance instance) {
        return pendingActivation.contains(instance.appKey.toUpperCase());
    }

    public static void completeActivation(ApplicationInstance instance) {
        // The mark is cleared before the retry. If the session is still null, sendToken adds the
        // mark back.
        pendingActivation.remove(instance.appKey.toUpperCase());
        if (shouldSendToken(instance)) sendToken(instance);
    }

    public static String getRegisteredDevice(ApplicationInstance instance) {
        // Null until a registerDevice post has completed for this app key. The stored value is the
        // suiid at the time of registration.
        return TheChurchApp.getAppPreferences().getString("registered_device_" + instance.appKey.toUpperCase(), null);
    }

    /** Posts this device to the app's devices_url and remembers it once the server accepts it. */
    public static void registerDevice(final ApplicationInstance instance) {
        String url = instance.getConstant("devices_url");
        // Apps without a devices_url constant skip registration without any error.
        if (url == null) return;
        // Captured before the post, so the callback, which may run later, stores the same id that
        // goes into the body.
        final String suiid = SessionUtil.getSuiid();
        AsyncDataUploader.postJson(url, new JSONObject(deviceInfo(instance)).toString(), () -> TheChurchApp.getAppPreferences().edit()
                .putString("registered_device_" + instance.appKey.toUpperCase(), suiid).apply());
    }

    private static String getToken() {
        return TheChurchApp.getAppPreferences().getString("push_token", null);
    }

    /**
     * Builds a new mutable map on each call, so sendToken can add the token without affecting
     * other callers. app_version comes from the instance's constants and may be null.
     */
    private static Map<String, Object> deviceInfo(ApplicationInstance instance) {
        Map<String, Object> info = new HashMap<>();
        info.put("suiid", SessionUtil.getSuiid());
        info.put("app_key", instance.appKey);
        info.put("platform", "android");
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("app_version", instance.getConstant("app_version"));
        return info;
    }
}
