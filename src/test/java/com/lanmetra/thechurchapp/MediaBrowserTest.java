/*
 * Checks that binding a media browser to MediaPlaybackService makes the React side run the
 * AndroidMediaBrowser task, reading what ran from ReactContext.jsLog. createMediaService registers
 * the service's binder with the Robolectric application before creating the service. Each test
 * keeps the service in a field, so the @After method can destroy it and pop sub-app instances back
 * to the root. The load helper counts ended loads through the shared listener, so the second test
 * can wait for each sub-app load to end before it counts tasks.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.bridge.ReactContext;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.stream.Collectors;

/** A media browser bound to the app's media service gets the browse task with the app's keys. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
    /**
     * Counts app loads that ended, whether they succeeded or failed; load compares it before and
     * after a call, and the value only grows.
     */
    private int loadsEnded;
    private final AppLoadListener loads = new AppLoadListener() {
        @Override
        public void onAppLoaded(ApplicationInstance instance) {
            loadsEnded++;
        }

        @Override
        public void onAppLoadError(ApplicationInstance instance, AppLoadContext context, Exception e) {
            loadsEnded++;
        }
    };

    /** Android creates the bound service and hands MediaPlayback its LocalBinder; the host does it here. */
    static MediaPlaybackService createMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class);
        // Once the binder is registered for the component, bindService calls for
        // MediaPlaybackService get this service's binder; registering it before create() puts it
        // in place before creation runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.get().onBind(new Intent()));
        return service.create().get();
    }

    private MediaPlaybackService service;

    @After
    public void destroyServiceAndSubApps() {
        // Null when the test already destroyed the service itself, as the second test does before
        // its last load.
        if (service != null) service.onDestroy();
        // Sub-app loads push instances, so popping back to the root makes the next test start from
        // the root app.
        ApplicationInstance.popTo(ApplicationInstance.getRootInstance());
    }

    /** Loads the app and waits until its load ends, so no load outlives the test. */
    private void load(MainActivity main, String appKey) {
        // A snapshot of the counter, so the wait below ends on this load's callback and not on an
        // earlier one.
        int ended = loadsEnded;
        LanmetraApi.getInstance().loadAppInstance(main, appKey, loads);
        TestSupport.await(() -> loadsEnded > ended);
    }

    private static List<String> tasks() {
        // Keeps only lines for the AndroidMediaBrowser task, so run lines from the launch are left
        // out.
        return ReactContext.jsLog.stream().filter(l -> l.startsWith("task AndroidMediaBrowser")).collect(Collectors.toList());
    }

    @Test
    public void browserBindStartsTheBrowseTaskWithTheAppKeysAndTokens() {
        ReactLaunchTest.launch();
        // Cleared after the launch, so the list holds only tasks started by the bind below.
        ReactContext.jsLog.clear();
        service = createMediaService();
        // SERVICE_INTERFACE is the action a media browser binds with, and the expected list holds
        // exactly one task for it.
        service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        assertEquals(List.of("task AndroidMediaBrowser {accessToken=access-token-1, appKey=YOUR_APP_KEY, rootAppKey=YOUR_APP_KEY, "
                + "sapToken=sap-user-token-1, tokenUrl=http://localhost:8765/auth/token}"), tasks());
    }

    @Test
    public void activeAppKeyChangeRefreshesTheTaskUntilTheServiceIsDestroyed() {
        MainActivity main = ReactLaunchTest.launch();
        ReactContext.jsLog.clear();
        service = createMediaService();
        // Two sub-app loads change the active app key; the first task logged afterwards already
        // carries SUBAPP2.
        load(main, "SUBAPP1");
        load(main, "SUBAPP2");
        // ours, and those of media services other tests left running in this process
        int refreshes = tasks().size();
        // an app without the auth provider gives no token URL or access token
        assertEquals("task AndroidMediaBrowser {accessToken=null, appKey=SUBAPP2, rootAppKey=YOUR_APP_KEY, sapToken=sap-user-token-1, "
                + "tokenUrl=null}", tasks().get(0));

        service.onDestroy();
        service = null;
        // After onDestroy this service should add no task for the SUBAPP3 load.
        load(main, "SUBAPP3");
        // 2 * refreshes - 1 holds when each media service still running adds one task for this
        // load and the destroyed one adds none; for example, three services give 3 tasks, which
        // then become 5.
        assertEquals(2 * refreshes - 1, tasks().size());
    }
}
