package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 10 (b): the app's launch hands the React side its launch properties and module command. */
@RunWith(RobolectricTestRunner.class)
public class ReactLaunchTest {

    /** Starts the app from its launcher activity and waits for the main screen's content. */
    static MainActivity launch() {
        TestSupport.startServer();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        TestSupport.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        TestSupport.await(() -> main.isContentInitialized);
        return main;
    }

    @Test
    public void launchHandsTheReactSideTheKeysAndTheLaunchCommand() {
        ReactContext.jsLog.clear();
        launch();
        assertTrue(ReactContext.jsLog.toString(), ReactContext.jsLog.contains("run App {appKey=YOUR_APP_KEY, "
                + "moduleCommand={name=app_launch}, rootAppKey=YOUR_APP_KEY, screenshotAppKey=null}"));
    }
}
