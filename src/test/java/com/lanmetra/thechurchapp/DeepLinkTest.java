/*
 * Tests routing of deep links that arrive as ACTION_VIEW intents on SplashActivity. A link naming
 * a tab's content selects that tab, other content opens its own screen, and the main screen opens
 * first only when all the link's handlers allow it. A web link can switch to another app key, both
 * at launch and while the app runs. link() builds the intent, and LaunchTest's helpers launch the
 * app and read the bottom tabs. Every test starts the local server first.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.DeepLinkHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String PAGES = "http://localhost:8765/files/pages/";

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void sapLinkAtLaunchSelectsItsTab() {
        // The pdf feed URL is the content of the second tab, so the selected id is 1.
        MainActivity main = LaunchTest.launch(link("sapjt6g8p://sap/pdf?feedUrl=http://localhost:8765/files/docs/bulletin.pdf")).get();

        assertEquals(1, LaunchTest.selectedTab(main));
    }

    @Test
    public void linkToContentThatIsNoTabOpensItsOwnScreen() {
        // No tab shows about.html, so the main screen starts BrowserActivity with the handler in
        // EXTRA_HANDLER and leaves the first tab selected.
        MainActivity main = LaunchTest.launch(link("lanmetra://sap/browser?contentUrl=" + PAGES + "about.html")).get();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        BrowserHandler handler = opened.getParcelableExtra(NavigationHandler.EXTRA_HANDLER);
        assertEquals(PAGES + "about.html", handler.getContentUri().toString());
        assertEquals(0, LaunchTest.selectedTab(main));
    }

    @Test
    public void homeOpensFirstOnlyWhenEveryLinkedHandlerAllowsIt() {
        // One full launch loads the app before the splash activities below are built.
        LaunchTest.launch(new Intent());

        Activity mixed = Robolectric.buildActivity(SplashActivity.class, link("sapjt6g8p://sap/app/browser?appKey=SUBAPP1&contentUrl=" + PAGES + "events.html")).setup().get();
        // With an app-switching handler in the link, the splash records no start at all.
        assertNull(shadowOf(mixed).getNextStartedActivity());

        Activity browserOnly = Robolectric.buildActivity(SplashActivity.class, link("sapjt6g8p://sap/browser?contentUrl=" + PAGES + "events.html")).setup().get();
        Intent home = shadowOf(browserOnly).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP reuses a running main screen instead of stacking another;
        // masking ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Test
    public void universalLinkToAnotherAppLoadsItThenShowsTheContent() {
        MainActivity main = LaunchTest.launch(link("https://sampleapp.example/subapp1/browser?contentUrl=" + PAGES + "events.html")).get();

        // After launch, the current instance is SUBAPP1 with its own tabs, the events tab is
        // selected and no app key is left pending.
        assertEquals("SUBAPP1", ApplicationInstance.getCurrentInstance().appKey);
        assertEquals(Arrays.asList("Youth News", "Events"), LaunchTest.tabs(main));
        assertEquals(1, LaunchTest.selectedTab(main));
        assertNull(DeepLinkHandler.INSTANCE.pendingAppKey());
    }

    @Test
    public void universalLinkToAnotherAppWhileRunningLoadsItAndLaterLinksStillRun() {
        ActivityController<MainActivity> main = LaunchTest.launch(new Intent());
        // Pausing the main screen mimics a link arriving while the app is in the background; the
        // splash only forwards to MainActivity.
        main.pause();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link("https://sampleapp.example/subapp1/browser?contentUrl=" + PAGES + "events.html")).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        main.resume();

        // Only when resumed does the main screen start SubAppMainActivity for the linked app.
        Intent launched = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), launched.getComponent().getClassName());
        ActivityController<SubAppMainActivity> sub = Robolectric.buildActivity(SubAppMainActivity.class, launched).setup();
        TestSupport.await(() -> sub.get().isContentInitialized);
        assertEquals("SUBAPP1", ApplicationInstance.getCurrentInstance().appKey);
        assertEquals(Arrays.asList("Youth News", "Events"), LaunchTest.tabs(sub.get()));
        assertEquals(1, LaunchTest.selectedTab(sub.get()));

        // A later link is still handled inside the sub app; youth.html is its first tab, so the
        // selection moves back to 0.
        sub.pause();
        Robolectric.buildActivity(SplashActivity.class, link("sapjt6g8p://sap/browser?contentUrl=" + PAGES + "youth.html")).setup();
        sub.resume();
        assertEquals(0, LaunchTest.selectedTab(sub.get()));
    }
}
