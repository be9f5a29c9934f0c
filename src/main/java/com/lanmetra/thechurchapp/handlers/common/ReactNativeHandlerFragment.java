/*
 * Hosts a ReactRootView for its ReactNativeHandler. The root view is created and started when the
 * view is built and unmounted when the view is destroyed. Key events reach it only while it
 * exists.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.react.ReactRootView;
import com.lanmetra.thechurchapp.ReactPlatformBridge;

/**
 * Shows its ReactNativeHandler's module.
 */
public class ReactNativeHandlerFragment extends HandlerFragment {

	private ReactRootView rootView;

	/**
	 * Android needs a public no-argument constructor to recreate a fragment.
	 */
	public ReactNativeHandlerFragment() {}

	public ReactNativeHandlerFragment(ReactNativeHandler handler) {
		super(handler);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		ReactNativeHandler reactHandler = (ReactNativeHandler) handler;
		rootView = new ReactRootView(requireContext());
		rootView.startReactApplication(ReactPlatformBridge.Companion.instanceManager(requireContext()), reactHandler.moduleName, reactHandler.getInitialProperties());
		// Index 0 puts the React view beneath the views the superclass inflated.
		view.addView(rootView, 0);
		return view;
	}

	@Override
	public void onDestroyView() {
		rootView.unmountReactApplication();
		// Cleared so that dispatchKeyEvent returns false between onDestroyView and the next
		// onCreateView.
		rootView = null;
		super.onDestroyView();
	}

	/** The module sees every key first; true when its views used it. */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return rootView != null && rootView.dispatchKeyEvent(event);
	}
}
