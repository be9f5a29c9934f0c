// Stand-in for React Native's ReactInstanceManager (its engine can't run on the JVM): its context is the JS-side log.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

public class ReactInstanceManager {
    private final Application application;
    private ReactContext currentReactContext;

    ReactInstanceManager(Application application) { this.application = application; }

    public static Builder builder() { return new Builder(); }

    public ReactContext getCurrentReactContext() { return currentReactContext; }

    public void createReactContextInBackground() {
        // The context is made at once, and repeat calls keep it; React Native builds it on a
        // background thread and asserts on a second call.
        if (currentReactContext == null) currentReactContext = new ReactContext(application);
    }

    public static class Builder {
        private Application application;

        public Builder setApplication(Application application) { this.application = application; return this; }
        public Builder setBundleAssetName(String name) { return this; }
        public Builder setJSMainModulePath(String path) { return this; }
        public Builder setInitialLifecycleState(LifecycleState state) { return this; }
        public ReactInstanceManager build() { return new ReactInstanceManager(application); }
    }
}
