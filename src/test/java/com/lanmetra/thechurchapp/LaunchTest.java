/*
 * Tests a cold start against the local server and provides launch helpers that other tests share.
 * launch() builds SplashActivity from an intent, builds MainActivity from the intent the splash
 * started, and polls until isContentInitialized. tabs(), selectedTab() and title() read the bottom
 * navigation and title view. The server records requests per path and can force responses, revoke
 * the guest token or switch to an XML structure. The tests check which requests a start sends and
 * how loading copes with refused or unparsable answers.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.standin.StandInServer;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    /** Starts SplashActivity with the intent, then the main screen it launched, until its content shows. */
    static ActivityController<MainActivity> launch(Intent splashIntent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The intent the splash started is passed on as is, so its data and extras reach
        // MainActivity; the splash must have started one.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        TestSupport.await(() -> main.get().isContentInitialized);
        return main;
    }

    static List<String> tabs(Activity activity) {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    static int selectedTab(Activity activity) {
        // Returns the selected menu item id, which these tests compare with tab positions.
        return ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getSelectedItemId();
    }

    static String title(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.react_container_for_title_view);
        return ((TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void freshStartShowsTheAppFromTheServer() {
        MainActivity main = launch(new Intent()).get();

        assertEquals("Riverside Fellowship", title(main));
        assertEquals(Arrays.asList("Home", "Bulletin", "Sermons"), tabs(main));
        assertEquals(0, selectedTab(main));
        String token = server.getGuestToken();
        // The setup request carries the server's guest token as a bearer token.
        assertEquals("Bearer " + token, server.requestsTo("/apps/YOUR_APP_KEY/setup").get(0).header("Authorization"));
        // A normal start fetches the environment exactly once.
        assertEquals(1, server.requestsTo("/environment").size());
        assertEquals("POST", server.requestsTo("/sessions").get(0).method);
        StandInServer.Req structure = server.requestsTo("/apps/YOUR_APP_KEY/structure").get(0);
        assertEquals("YOUR_APP_KEY", structure.header("sap-root-appkey"));
        // Device registration arrives after the content shows, so it is polled for separately.
        TestSupport.await(() -> !server.devices.isEmpty());
    }

    @Test
    public void xmlStructureGivesTheSameTabs() {
        server.setXmlStructure(true);
        assertEquals(Arrays.asList("Home", "Bulletin", "Sermons"), tabs(launch(new Intent()).get()));
    }

    @Test
    public void expiredGuestTokenFetchesTheEnvironmentAgain() {
        MainActivity main = launch(new Intent()).get();
        // Clearing the log after revoking makes the counts below cover only the reload. The old
        // token's setup is refused, the environment is fetched once, and setup is retried, giving
        // two setup requests.
        server.revokeGuestToken();
        server.clear();

        boolean[] loaded = {false};
        ApplicationInstance.getCurrentInstance().load(main, new AppLoadListener() {
            public void onAppLoaded(ApplicationInstance app) { loaded[0] = true; }
            public void onAppLoadError(ApplicationInstance app, AppLoadContext context, Exception e) { }
        });
        TestSupport.await(() -> loaded[0]);

        assertEquals(1, server.requestsTo("/environment").size());
        assertEquals(2, server.requestsTo("/apps/YOUR_APP_KEY/setup").size());
        assertEquals(Arrays.asList("Home", "Bulletin", "Sermons"), tabs(main));
    }

    @Test
    public void structureRefreshThatCantBeParsedKeepsTheLoadedStructure() {
        MainActivity main = launch(new Intent()).get();
        server.force("/apps/YOUR_APP_KEY/structure", 200, "not a structure");
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

        int[] loaded = {0};
        instance.load(main, new AppLoadListener() {
            public void onAppLoaded(ApplicationInstance app) { loaded[0]++; }
            public void onAppLoadError(ApplicationInstance app, AppLoadContext context, Exception e) { }
        });
        // The load is followed until onAppLoaded has run twice, and afterwards the structure still
        // has content, so the unparsable refresh did not replace it.
        TestSupport.await(() -> loaded[0] == 2);

        assertTrue(instance.getStructure().hasContent());
    }

    @Test
    public void setupRefusedThreeTimesShowsFallbackListTabs() {
        // Setup is refused on every try, so after three environment fetches the app falls back to
        // four tabs whose list shows only the list_empty text.
        server.force("/apps/YOUR_APP_KEY/setup", 401, null);
        MainActivity main = launch(new Intent()).get();

        assertEquals(3, server.requestsTo("/environment").size());
        assertEquals(4, tabs(main).size());
        TestSupport.await(() -> main.findViewById(R.id.list_items) != null);
        TextView empty = (TextView) ((ViewGroup) main.findViewById(R.id.list_items)).getChildAt(0);
        assertEquals(main.getString(R.string.list_empty), empty.getText().toString());
    }

    @Test
    public void rotationKeepsTheStructureAndTheTab() {
        ActivityController<MainActivity> controller = launch(new Intent());
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_tabbar)).setSelectedItemId(2);
        // The log is cleared so the final check proves recreation sent no request at all.
        server.clear();

        // recreate() rebuilds the activity like a configuration change, and the structure and
        // selected tab 2 come back without reloading.
        MainActivity rotated = controller.recreate().get();

        assertTrue(rotated.isContentInitialized);
        assertEquals(Arrays.asList("Home", "Bulletin", "Sermons"), tabs(rotated));
        assertEquals(2, selectedTab(rotated));
        assertTrue(server.requests.isEmpty());
    }
}
