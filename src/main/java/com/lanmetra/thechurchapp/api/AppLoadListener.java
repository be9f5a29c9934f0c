/*
 * Receives the outcome of loading an app instance: the loaded instance, or the instance, the load
 * context and the exception when loading fails.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

public interface AppLoadListener {
    void onAppLoaded(ApplicationInstance instance);

    void onAppLoadError(ApplicationInstance instance, AppLoadContext context, Exception exception);
}
