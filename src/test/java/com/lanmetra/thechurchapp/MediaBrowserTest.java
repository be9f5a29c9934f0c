package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.bridge.ReactContext;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.LanmetraApi;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** Issue 10 (a): a media browser bound to the app's media service gets the browse task with the app's keys. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
    private static final AppLoadListener IGNORED = new AppLoadListener() {
        @Override
        public void onAppLoaded(ApplicationInstance instance) {
        }

        @Override
        public void onAppLoadError(ApplicationInstance instance, AppLoadContext context, Exception e) {
        }
    };

    /** Android creates the bound service and hands MediaPlayback its LocalBinder; the host does it here. */
    static MediaPlaybackService createMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.get().onBind(new Intent()));
        return service.create().get();
    }

    private MediaPlaybackService service;

    @Before
    public void freshBroadcastBus() {
        // a new process starts with an empty bus, but Robolectric keeps statics (and other tests' receivers)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void destroyService() {
        if (service != null) service.onDestroy();
    }

    private static List<String> tasks() {
        return ReactContext.jsLog.stream().filter(l -> l.startsWith("task AndroidMediaBrowser")).collect(Collectors.toList());
    }

    @Test
    public void browserBindStartsTheBrowseTaskWithTheAppKeysAndTokens() {
        ReactLaunchTest.launch();
        ReactContext.jsLog.clear();
        service = createMediaService();
        service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        assertEquals(List.of("task AndroidMediaBrowser {accessToken=access-token-1, appKey=YOUR_APP_KEY, rootAppKey=YOUR_APP_KEY, "
                + "sapToken=sap-user-token-1, tokenUrl=http://localhost:8765/auth/token}"), tasks());
    }

    @Test
    public void activeAppKeyChangeRefreshesTheTaskUntilTheServiceIsDestroyed() {
        MainActivity main = ReactLaunchTest.launch();
        ReactContext.jsLog.clear();
        service = createMediaService();
        LanmetraApi.getInstance().loadAppInstance(main, "SUBAPP1", IGNORED);
        LanmetraApi.getInstance().loadAppInstance(main, "SUBAPP2", IGNORED);
        TestSupport.await(() -> tasks().size() == 1);
        // an app without the auth provider gives no token URL or access token
        assertEquals("task AndroidMediaBrowser {accessToken=null, appKey=SUBAPP2, rootAppKey=YOUR_APP_KEY, sapToken=sap-user-token-1, "
                + "tokenUrl=null}", tasks().get(0));

        service.onDestroy();
        service = null;
        LanmetraApi.getInstance().loadAppInstance(main, "SUBAPP1", IGNORED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tasks().size());
    }
}
