/*
 * Keeps one shared, lock-guarded list of global request headers and turns it into the forms
 * callers need: request properties on a URLConnection, a header map, copied pairs, or diagnostic
 * pairs. Before getHeaders and appendDiagnosticInfo read the list, addSessionParams refreshes four
 * session headers through setGlobalHeader, so those values match the current instance state at
 * read time. The remaining methods are stateless helpers for URL encoding, status checks, URI
 * scheme checks, query parsing and disconnecting.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import network.KeyValuePair;
import network.FeedRequestOptions;

public abstract class NetworkUtil {
    /**
     * Every read and write of this list synchronizes on the list itself. Keys stay unique only
     * when entries go through setGlobalHeader, because addGlobalHeader appends without checking.
     */
    private static List globalHeaders = new LinkedList();

    public static void applyHeaders(List list, URLConnection connection) {
        if (connection == null || list == null) {
            return;
        }
        // Locks the caller's list, so any other code that changes it must lock the same object to
        // avoid a ConcurrentModificationException. If a key appears twice, the later pair wins
        // because setRequestProperty replaces an existing value.
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                KeyValuePair keyValuePair = (KeyValuePair) it.next();
                connection.setRequestProperty(keyValuePair.getKey(), keyValuePair.getValue());
            }
        }
    }

    public static void addGlobalHeader(KeyValuePair keyValuePair) {
        synchronized (globalHeaders) {
            globalHeaders.add(keyValuePair);
        }
    }

    public static List getGlobalHeaders() {
        // The caller gets a new list of fresh pairs, so changing it leaves the shared list
        // untouched. When there are no headers the result is empty, not null.
        ArrayList copies = new ArrayList();
        synchronized (globalHeaders) {
            if (globalHeaders != null && globalHeaders.size() > 0) {
                Iterator it = globalHeaders.iterator();
                while (it.hasNext()) {
                    KeyValuePair keyValuePair = (KeyValuePair) it.next();
                    copies.add(new KeyValuePair(keyValuePair.getKey(), keyValuePair.getValue()));
                }
            }
        }
        return copies;
    }

    public static void appendDiagnosticInfo(List list) {
        // Session headers are refreshed first, then each global header and finally the connection
        // type are appended as Pair entries, so the list passed in must accept additions.
        addSessionParams();
        synchronized (globalHeaders) {
            Iterator it = globalHeaders.iterator();
            while (it.hasNext()) {
                KeyValuePair keyValuePair = (KeyValuePair) it.next();
                list.add(Pair.create(keyValuePair.getKey(), keyValuePair.getValue()));
            }
        }
        list.add(Pair.create("connectivity", ConnectivityInfo.getConnectionType()));
    }

    public static String urlEncode(String value) {
        try {
            // URLEncoder gives form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c".
            // If UTF-8 is unsupported, the raw value is returned.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("NetworkUtil", e.toString());
            return value;
        }
    }

    public static String encodeUriPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        return PathEncoder.encodePath(uri.getPath());
    }

    public static Map getHeaders() {
        return getHeaders(null);
    }

    public static Map getHeaders(FeedRequestOptions options) {
        Map map = null;
        addSessionParams();
        synchronized (globalHeaders) {
            if (globalHeaders != null && globalHeaders.size() > 0) {
                map = new HashMap();
                Iterator it = globalHeaders.iterator();
                while (it.hasNext()) {
                    KeyValuePair keyValuePair = (KeyValuePair) it.next();
                    map.put(keyValuePair.getKey(), keyValuePair.getValue());
                }
            }
        }
        // Option headers are put after the global ones, so they win on a shared key: global {x:1}
        // plus options {x:2,y:3} gives {x:2,y:3}. The result is null when there are no global
        // headers and the options add none.
        if (options != null) {
            List headers = options.headers;
            if (headers == null) {
                return map;
            }
            if (headers.size() <= 0) {
                return map;
            }
            if (map == null) {
                map = new HashMap();
            }
            Iterator it2 = options.headers.iterator();
            while (it2.hasNext()) {
                KeyValuePair keyValuePair2 = (KeyValuePair) it2.next();
                map.put(keyValuePair2.getKey(), keyValuePair2.getValue());
            }
        }
        return map;
    }

    public static boolean isAuthErrorStatus(int statusCode) {
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public static boolean isErrorStatus(int statusCode) {
        // Every code from 400 up counts, 5xx included.
        return statusCode >= 400;
    }

    public static boolean isSapAppUri(Uri uri) {
        return uri != null && "sapjt6g8p".equals(uri.getScheme()) && "sap".equals(uri.getHost());
    }

    public static boolean isLanmetraSapUri(Uri uri) {
        return uri != null && "lanmetra".equals(uri.getScheme()) && "sap".equals(uri.getHost());
    }

    public static HashMap parseQueryParams(String url) {
        // The result is an empty map when the string does not parse, or when
        // getQueryParameterNames throws, which it does for non-hierarchical URIs. For a repeated
        // name, getQueryParameter returns only the first value.
        Uri uri = StringUtil.parseUri("NetworkUtil", url);
        HashMap params = new HashMap();
        Set<String> names = null;
        if (uri != null) {
            try {
                names = uri.getQueryParameterNames();
            } catch (Exception e) {
            }
        }
        if (names != null) {
            for (String name : names) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return params;
    }

    public static String queryToJson(String url) {
        // The map becomes one JSON object: "?a=1&b=x" gives {"a":"1","b":"x"}, with key order
        // following HashMap.
        return new GsonBuilder().create().toJson(parseQueryParams(url));
    }

    public static void disconnectAsync(final HttpURLConnection connection) {
        if (connection != null) {
            // The connection is closed on a thread of its own, whatever thread calls this.
            new Thread(new Runnable() {
                public void run() {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }).start();
        }
    }

    public static void addSessionParams() {
        setGlobalHeader(new KeyValuePair("sap-active-appkey", ApplicationInstance.getCurrentInstance().getAppKey()));
        setGlobalHeader(new KeyValuePair("sap-root-appkey", ApplicationInstance.getRootInstance().getAppKey()));
        // Locale.US keeps the digits ASCII whatever the device locale is.
        setGlobalHeader(new KeyValuePair("sap-launch-count", String.format(Locale.US, "%d", TheChurchApp.getLaunchCount())));
        setGlobalHeader(new KeyValuePair("sap-session-id", ApplicationInstance.getCurrentInstance().getSessionId()));
    }

    // Replaces any existing global header that has the same key.
    public static void setGlobalHeader(KeyValuePair keyValuePair) {
        // Keys must match exactly. Only the first match is removed, and the loop exits right
        // after, so the iterator is never advanced once the list has changed. Holding the lock
        // across both the removal and the add makes the replacement atomic, and the nested lock
        // that addGlobalHeader takes on the same object is reentrant.
        if (!(globalHeaders == null || keyValuePair == null)) {
            synchronized (globalHeaders) {
                Iterator it = globalHeaders.iterator();
                while (it.hasNext()) {
                    KeyValuePair existing = (KeyValuePair) it.next();
                    if (existing.getKey().equals(keyValuePair.getKey())) {
                        globalHeaders.remove(existing);
                        break;
                    }
                }
                addGlobalHeader(keyValuePair);
            }
        }
    }
}
