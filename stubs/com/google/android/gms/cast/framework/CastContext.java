// Stand-in for Google Cast's CastContext (Google Play services can't be had here).
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;
    private final SessionManager sessionManager = new SessionManager();

    /**
     * Ignores the context and skips the main-thread check that Google Cast makes here.
     */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public SessionManager getSessionManager() { return sessionManager; }
}
