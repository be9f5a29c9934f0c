// Stand-in for React Native's ReactRootView (its engine can't run on the JVM): the module started and the keys it
// sees reach the JS-side log.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;

public class ReactRootView extends FrameLayout {
    private String moduleName;

    public ReactRootView(Context context) { super(context); }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        this.moduleName = moduleName;
        manager.createReactContextInBackground();
        ReactContext.record("run " + moduleName + " " + Arguments.fromBundle(initialProperties));
    }

    public void unmountReactApplication() {
        if (moduleName != null) ReactContext.record("unmount " + moduleName);
        moduleName = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (moduleName != null) ReactContext.record("key " + event.getAction() + " " + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }
}
