/*
 * Exercises LanmetraApi feed loading against the StandInServer. load calls loadFeed and waits for
 * one new row in got, which the FeedCallback fills with one row per delivery. loadCached reads the
 * last row without waiting, so it depends on loadCachedFeed calling back before it returns. Other
 * tests cover the cache manifest, getWrappedUrl with the wrapper_url constant, and NetworkUtil's
 * global and per-request headers.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanmetra.standin.StandInServer;
import com.lanmetra.thechurchapp.TestSupport;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.SessionUtil;
import com.lanmetra.util.cache.LocalCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import network.FeedRequestOptions;
import network.KeyValuePair;

@RunWith(RobolectricTestRunner.class)
public class FeedLoadTest {
    private static final String FILES = "http://localhost:8765/files/";
    private StandInServer server;
    /** Each delivery: {kind, contents or error message, status, on the main thread}. */
    private final List<Object[]> got = new ArrayList<>();
    private final FeedCallback callback = new FeedCallback() {
        public void FeedLoaded(String contents, int status, Map headers, boolean fromCache) {
            // The last element is true only when the callback runs on the main looper's thread.
            got.add(new Object[]{"loaded", contents, status, Looper.myLooper() == Looper.getMainLooper()});
        }

        public void FeedNotModified(String contents, Map headers) {
            got.add(new Object[]{"notModified", contents});
        }

        public void FeedLoadError(Exception e) {
            got.add(new Object[]{"error", e.getMessage()});
        }
    };

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // Called before any load, so the session headers asserted later carry YOUR_APP_KEY.
        ApplicationInstance.getInstance("YOUR_APP_KEY");
    }

    private Object[] load(String url) {
        // The index of the next row, so the row returned is this call's first delivery even if
        // more rows follow.
        int n = got.size();
        LanmetraApi.getInstance().loadFeed(url, "test", callback);
        TestSupport.await(() -> got.size() > n);
        return got.get(n);
    }

    private Object[] loadCached(String key) {
        LanmetraApi.getInstance().loadCachedFeed(key, "test", callback);
        // No wait here: the row must already be present when loadCachedFeed returns.
        return got.get(got.size() - 1);
    }

    @Test
    public void feedIsDeliveredOnTheMainThreadWithSessionHeaders() {
        Object[] result = load(FILES + "shortcuts.json");

        assertEquals("loaded", result[0]);
        assertTrue(((String) result[1]).contains("\"link\""));
        assertEquals(200, result[2]);
        assertEquals(true, result[3]);
        StandInServer.Req request = server.requestsTo("/files/shortcuts.json").get(0);
        assertEquals("YOUR_APP_KEY", request.header("sap-active-appkey"));
        assertEquals("YOUR_APP_KEY", request.header("sap-root-appkey"));
    }

    @Test
    public void unchangedFeedIsDeliveredFromCacheThenNotModified() {
        String first = (String) load(FILES + "shortcuts.json")[1];
        // The second load first delivers the cached copy with status -1, then a notModified row
        // once the server answers; the wait below covers that second delivery.
        Object[] cachedCopy = load(FILES + "shortcuts.json");
        TestSupport.await(() -> "notModified".equals(got.get(got.size() - 1)[0]));

        assertEquals(first, cachedCopy[1]);
        assertEquals(-1, cachedCopy[2]);
    }

    @Test
    public void emptyUrlAndRefusedConnectionAreErrorsWithMessages() {
        // An empty URL comes back through FeedLoadError with this message rather than as a thrown
        // exception.
        assertEquals("Feed URL cannot be empty!", load("")[1]);
        // Port 1 on localhost refuses the connection.
        Object[] refused = load("http://localhost:1/feed");
        assertEquals("error", refused[0]);
        assertTrue((String) refused[1], ((String) refused[1]).startsWith("Failed to connect"));
    }

    @Test
    public void cacheManifestFilesAreServedAsCachedFeeds() {
        // A null key and a key with no cached file each produce their own error message.
        assertEquals("Feed cache key should not be empty!", loadCached(null)[1]);
        assertEquals("Feed cache file should not be empty!", loadCached("announcements")[1]);

        // Loading the manifest fetches its files in the background, so the wait ends once
        // announcements is cached.
        new LocalCache("YOUR_APP_KEY").initializePendingManifest(FILES + "cache/manifest.json", "manifest-1");
        TestSupport.await(() -> LocalCache.getCachedFile("announcements") != null);

        Object[] cached = loadCached("announcements");
        assertEquals(-1, cached[2]);
        assertTrue(((String) cached[1]).contains("Potluck"));
    }

    @Test
    public void wrappedUrlUsesTheWrapperUrlOnlyWhenSet() {
        LanmetraApi api = LanmetraApi.getInstance();
        // Without a wrapper_url constant the URL comes back unchanged.
        assertEquals("http://a.example/b", api.getWrappedUrl("http://a.example/b", "browser"));

        ApplicationInstance.getCurrentInstance().getConstants().put("wrapper_url", "https://wrap.example/w");
        String wrapped = api.getWrappedUrl("http://a.example/b?c=1", "my handler");

        // destination is URL-encoded: ":" becomes %3A, "/" %2F, "?" %3F and "=" %3D.
        assertTrue(wrapped, wrapped.startsWith("https://wrap.example/w?destination=http%3A%2F%2Fa.example%2Fb%3Fc%3D1&device="));
        assertTrue(wrapped, wrapped.contains("&suiid=" + SessionUtil.getSuiid() + "&appkey=YOUR_APP_KEY&"));
        // handler is form-encoded, so its space becomes "+".
        assertTrue(wrapped, wrapped.endsWith("&handler=my+handler"));
    }

    @Test
    public void globalHeaderIsReplacedAndTheRequestHeaderWins() {
        NetworkUtil.setGlobalHeader(new KeyValuePair("x-test", "1"));
        NetworkUtil.setGlobalHeader(new KeyValuePair("x-test", "2"));
        int count = 0;
        // getGlobalHeaders is iterated as plain Objects, so each entry is cast to KeyValuePair.
        for (Object pair : NetworkUtil.getGlobalHeaders()) if (((KeyValuePair) pair).getKey().equals("x-test")) count++;
        // Setting the same key twice leaves a single entry, holding the later value.
        assertEquals(1, count);

        FeedRequestOptions options = new FeedRequestOptions();
        options.headers = Arrays.asList(new KeyValuePair("x-test", "3"));
        // The per-request header beats the global one, while the global value stays "2" when no
        // options are given.
        assertEquals("3", NetworkUtil.getHeaders(options).get("x-test"));
        assertEquals("2", NetworkUtil.getHeaders().get("x-test"));
    }
}
