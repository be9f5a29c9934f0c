/*
 * Drives the code-entry screen under Robolectric against a local test server: typing an app code
 * starts SubAppMainActivity, which shows a loading screen and then the sub-app's tabs. The helpers
 * chain: openCodeScreen launches the main app first, and submit types the code, clicks submit and
 * builds the activity the screen started. awaitLoadingScreen then polls until the loading label
 * names the sub-app. The tests also cover cancelling a slow load, submitting an empty code, and
 * which app switches send ActiveAppKeyChanged.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.standin.StandInServer;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppCodeTest {
    private StandInServer server;

    @Before
    public void setUp() {
        // Runs before every test, so the server field is set before any helper or delay call uses
        // it.
        server = TestSupport.startServer();
    }

    /** The app as launched, then its code screen. */
    private AppUtilityActivity openCodeScreen() {
        // The main app is launched first so that a previous app exists to return to and compare
        // against.
        LaunchTest.launch(new Intent());
        return Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
    }

    /** Types the code, submits it and starts the screen it launched. */
    private SubAppMainActivity submit(AppUtilityActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.utility_input)).setText(code);
        screen.findViewById(R.id.utility_submit).performClick();
        // The shadow only records the started intent; building the activity from that intent runs
        // its lifecycle through setup.
        return Robolectric.buildActivity(SubAppMainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private void awaitLoadingScreen(SubAppMainActivity sub) {
        // Polls instead of asserting once, because the label is filled in after the load starts.
        TestSupport.await(() -> {
            TextView label = sub.findViewById(R.id.loading_text_view);
            return label != null && label.getText().toString().equals("Loading Youth Ministry");
        });
    }

    @Test
    public void typedCodeOpensTheSubApp() {
        // A 300 ms delay on the setup request keeps the loading screen up long enough for
        // awaitLoadingScreen to see it.
        server.delay("/apps/SUBAPP1/setup", 300);
        SubAppMainActivity sub = submit(openCodeScreen(), "subapp1");

        // The code was entered as "subapp1" and is saved upper-cased.
        assertEquals("SUBAPP1", TheChurchApp.getAppPreferences().getString("apputility_last_code", null));
        awaitLoadingScreen(sub);
        // Waits for the setup load to finish before the tabs are checked.
        TestSupport.await(() -> sub.isContentInitialized);
        assertEquals(Arrays.asList("Youth News", "Events"), LaunchTest.tabs(sub));
        assertEquals("SUBAPP1", ApplicationInstance.getCurrentInstance().appKey);

        // A second code screen, opened afterwards, should show the last code and the screen's
        // fixed texts.
        AppUtilityActivity again = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        assertEquals("SUBAPP1", ((EditText) again.findViewById(R.id.utility_input)).getText().toString());
        // Masking with TYPE_MASK_CLASS ignores variation flags and checks only that the field
        // takes plain text rather than numbers.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) again.findViewById(R.id.utility_input)).getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("Version 6.18.3", ((TextView) again.findViewById(R.id.utility_version)).getText().toString());
        // The expected year is read from the clock when the test runs.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR), ((TextView) again.findViewById(R.id.utility_copyright)).getText().toString());
    }

    @Test
    public void cancelWhileLoadingReturnsToThePreviousApp() {
        // The 3-second delay keeps the sub-app loading while cancel is clicked.
        server.delay("/apps/SUBAPP1/setup", 3000);
        SubAppMainActivity sub = submit(openCodeScreen(), "SUBAPP1");
        awaitLoadingScreen(sub);

        sub.findViewById(R.id.loading_cancel_button).performClick();
        // Content still initializes after cancel, but for the app that was launched first, as the
        // next assertions check.
        TestSupport.await(() -> sub.isContentInitialized);

        assertEquals("YOUR_APP_KEY", ApplicationInstance.getCurrentInstance().appKey);
        assertEquals(Arrays.asList("Home", "Bulletin", "Sermons"), LaunchTest.tabs(sub));
    }

    @Test
    public void emptyCodeLoadsNothing() {
        AppUtilityActivity screen = openCodeScreen();
        // Cleared after the launch, so only requests caused by the empty code are counted.
        server.clear();
        SubAppMainActivity sub = submit(screen, "");
        // Runs the main looper's pending tasks before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sub.isContentInitialized);
        // Zero recorded requests shows that the empty code never reached the server.
        assertEquals(0, server.requests.size());
    }

    @Test
    public void activeAppKeyChangedOnlyBetweenTwoKeysThatArentBuiltIn() {
        AppUtilityActivity screen = openCodeScreen();
        List<String> previousKeys = new ArrayList<>();
        // Collects prevAppKey from every ActiveAppKeyChanged broadcast sent during the two loads.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                previousKeys.add(intent.getStringExtra("prevAppKey"));
            }
        }, new IntentFilter("ActiveAppKeyChanged"));

        LanmetraApi.getInstance().loadAppInstance(screen, "SUBAPP1", screen);
        LanmetraApi.getInstance().loadAppInstance(screen, "OTHERAPP", screen);
        // Runs the main looper's pending tasks before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast is expected, and its previous key is SUBAPP1, so only the switch
        // away from SUBAPP1 is announced.
        assertEquals(Arrays.asList("SUBAPP1"), previousKeys);
    }
}
