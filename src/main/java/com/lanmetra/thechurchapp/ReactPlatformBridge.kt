/*
 * Keeps one ReactInstanceManager per process, built lazily from the bundled asset. start mounts
 * the "App" component in a new root view with the given props, unmounting the earlier one. Events
 * go to RCTDeviceEventEmitter through the current React context. When there is no manager or
 * context yet, emit does nothing, so those events are lost.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Hands the React Native side its launch properties, module commands and events. Events sent
 * before React runs are dropped.
 */
class ReactPlatformBridge {
    companion object {
        private var instanceManager: ReactInstanceManager? = null
        private var rootView: ReactRootView? = null

        /**
         * The first call builds and caches the manager with the application context; later calls
         * return the cached one whatever context is passed.
         */
        fun instanceManager(context: Context): ReactInstanceManager = instanceManager
            ?: ReactInstanceManager.builder()
                .setApplication(context.applicationContext as Application)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .build().also { instanceManager = it }

        fun start(activity: Activity, props: Bundle) {
            // The earlier root view is unmounted so that only one root view runs the app.
            rootView?.unmountReactApplication()
            rootView = ReactRootView(activity).apply { startReactApplication(instanceManager(activity), "App", props) }
        }

        @JvmStatic
        fun dispatchCommonModuleCommand(command: Bundle) = emit("CommonModuleCommand", Arguments.fromBundle(command))

        fun sendEvent(context: Context, name: String, params: WritableMap) = emit(name, params)

        fun sendEventWithParams(context: Context, name: String, params: Map<String, Any?>) =
            emit(name, Arguments.makeNativeMap(params))

        private fun emit(name: String, data: Any) {
            // Both the manager and its current context may be null; the safe calls turn either
            // case into a no-op.
            instanceManager?.currentReactContext
                ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(name, data)
        }
    }
}
