// Stand-in for Google Cast's SessionManager (Google Play services can't be had here): startSession connects the one
// receiver here, endCurrentSession disconnects it; listeners hear of it on the main looper.
package com.google.android.gms.cast.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession session;
    private int sessionCount;

    public CastSession getCurrentCastSession() { return session; }

    /**
     * The type argument is ignored, while Google Cast delivers events only for sessions of that
     * class.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        listeners.remove(listener);
    }

    public void startSession(Intent intent) {
        handler.post(() -> {
            if (session != null) return;
            CastSession started = new CastSession(new CastDevice(CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT));
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarting(started);
            session = started;
            Log.i("CastReceiver", "session started");
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(started, "session-" + ++sessionCount);
        });
    }

    public void endCurrentSession(boolean stopCasting) {
        handler.post(() -> {
            CastSession ended = session;
            if (ended == null) return;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(ended);
            if (stopCasting) ended.getRemoteMediaClient().stop();
            session = null;
            ended.connected = false;
            Log.i("CastReceiver", "session ended");
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(ended, 0);
        });
    }
}
