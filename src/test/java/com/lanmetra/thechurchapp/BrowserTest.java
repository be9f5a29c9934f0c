/*
 * Checks where a "browser" navigation handler shows its page. A handler built from JSON by
 * NavigationHandler.CreateHandler opens in the main screen's browser tab, in BrowserActivity when
 * navigated on its own, or in an outside app when its style is external. Each test starts the
 * local server first. Page checks read the WebView's last loaded URL through Robolectric's shadow,
 * so no page is actually rendered.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final String PAGE = "http://localhost:8765/files/pages/events.html";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * Writes the handler into a Parcel and reads it back through CREATOR, so assertions only see
     * fields the parcel code keeps. setDataPosition(0) rewinds the parcel; without it, reading
     * would begin at the end.
     */
    private static BrowserHandler parcelled(String json) {
        Parcel parcel = Parcel.obtain();
        NavigationHandler.CreateHandler("browser", json).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return (BrowserHandler) BrowserHandler.CREATOR.createFromParcel(parcel);
    }

    private static String loadedUrl(android.app.Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.browser_web_view)).getLastLoadedUrl();
    }

    @Test
    public void browserTabShowsItsPage() {
        MainActivity main = LaunchTest.launch(new Intent()).get();
        TestSupport.await(() -> main.findViewById(R.id.browser_web_view) != null);
        // The launched app's first tab is a browser tab loading home.html from the server.
        assertEquals("http://localhost:8765/files/pages/home.html", loadedUrl(main));
    }

    @Test
    public void handlerOpenedOnItsOwnShowsTheSamePageInBrowserActivity() {
        // Navigating with the application context records the start on the application's shadow,
        // not on an activity's.
        NavigationHandler.navigate(parcelled("{\"contentUrl\":\"" + PAGE + "\"}"), app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // BrowserActivity is built from that very intent, which shows the handler travels inside
        // it.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        assertEquals(PAGE, loadedUrl(activity));
    }

    @Test
    public void externalStyleAndControlsSurviveTheParcelAndOpenAnOutsideBrowser() {
        BrowserHandler handler = parcelled("{\"contentUrl\":\"" + PAGE + "\",\"style\":\"external\",\"showBrowserControls\":true}");
        // showBrowserControls has to survive the parcel round trip along with the external style.
        assertEquals(true, handler.showBrowserControls);

        NavigationHandler.navigate(handler, app);

        Intent started = shadowOf(app).getNextStartedActivity();
        // An external handler yields a plain ACTION_VIEW intent with the page as its data, not
        // BrowserActivity.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PAGE, started.getDataString());
        // a link relative to the structure URL opens resolved
        LaunchTest.launch(new Intent());
        NavigationHandler.navigate(NavigationHandler.CreateHandler("browser", "{\"contentUrl\":\"../../files/pages/events.html\",\"style\":\"external\"}"), app);
        assertEquals(PAGE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void externalLinkNothingCanOpenShowsTheError() {
        // Nothing handles this scheme, so the result is an error toast; that toast can appear
        // after navigate returns, hence the polling.
        NavigationHandler.navigate(NavigationHandler.CreateHandler("browser", "{\"contentUrl\":\"unknown-scheme:item\",\"style\":\"external\"}"), app);
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.error_content_is_unavailable), ShadowToast.getTextOfLatestToast());
        // A null result means no start of any activity was recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
