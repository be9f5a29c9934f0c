// Stand-in for the headless-JS media browser library's service base (React Native can't run on the JVM): a
// MediaBrowserServiceCompat publishing H()'s session that starts the browse task from z() when a browser binds,
// and again on J(); the task reaches the JS-side log.
package Jb;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class d_2 extends MediaBrowserServiceCompat {
    public abstract HeadlessJsTaskConfig z(Intent intent, WritableMap arguments);

    public abstract void K(int handle, String caption);

    public abstract MediaSessionCompat H();

    public abstract MediaSessionCompat.Callback E(WeakReference<?> service);

    @Override
    public void onCreate() {
        super.onCreate();
        setSessionToken(H().getSessionToken());
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) startTask(intent);
        return super.onBind(intent);
    }

    public void J() {
        startTask(null);
    }

    private void startTask(Intent intent) {
        HeadlessJsTaskConfig config = z(intent, Arguments.createMap());
        ReactContext.record("task " + config.getTaskKey() + " " + config.getData());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }
}
