/*
 * Launches the app the way a user does, SplashActivity and then the MainActivity it starts, and
 * reads ReactContext.jsLog to see what the React side was asked to run. MediaBrowserTest reuses
 * launch, because it needs the app and its keys in place before it binds the media service. The
 * chat test mounts the chat handler's fragment in a bare FragmentActivity, so after clearing the
 * log only the Chat run line should appear.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactContext;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The React side gets the launch properties and the modules' commands. */
@RunWith(RobolectricTestRunner.class)
public class ReactLaunchTest {

    /** Starts the app from its launcher activity and waits for the main screen's content. */
    static MainActivity launch() {
        TestSupport.startServer();
        // setup() takes the splash through create, start and resume; the MainActivity start it
        // makes may come later on the looper, hence the wait.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array, because the lambda can assign to an array element but not to a
        // local variable.
        Intent[] next = new Intent[1];
        TestSupport.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Callers read jsLog and the app keys only after MainActivity reports its content
        // initialized.
        TestSupport.await(() -> main.isContentInitialized);
        return main;
    }

    @Test
    public void launchHandsTheReactSideTheKeysAndTheLaunchCommand() {
        ReactContext.jsLog.clear();
        launch();
        // jsLog.toString() is the failure message, so a mismatch prints every logged line.
        assertTrue(ReactContext.jsLog.toString(), ReactContext.jsLog.contains("run App {appKey=YOUR_APP_KEY, "
                + "moduleCommand={name=app_launch}, rootAppKey=YOUR_APP_KEY, screenshotAppKey=null}"));
    }

    @Test
    public void chatScreenShowsTheChatModuleWithItsCommand() {
        launch();
        ReactContext.jsLog.clear();
        NavigationHandler chat = NavigationHandler.CreateHandler("chat", "{\"moduleCommand\":{\"name\":\"open\",\"login\":true}}");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so jsLog can be checked without idling the
        // looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat.getFragment()).commitNow();
        assertEquals(List.of("run Chat {appKey=YOUR_APP_KEY, moduleCommand={login=true, name=open}, rootAppKey=YOUR_APP_KEY, "
                + "screenshotAppKey=null}"), ReactContext.jsLog);
    }
}
