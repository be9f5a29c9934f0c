/*
 * Hosts a NavigationHandler's content. It shows a loading view, asks the handler to load, and
 * switches to the content when initializeContent runs, whether called here or by the handler's
 * refresh. Subclasses supply the layout and override initializeContent, and the title is kept and
 * applied again on each resume.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.util.TopBarColorizer;
import com.lanmetra.util.ViewUtil;

/**
 * Shows a NavigationHandler's content. The handler is kept in the arguments, so a fragment the
 * system recreates gets it back.
 */
public class HandlerFragment extends Fragment {

	protected NavigationHandler handler;

	private String title;

	public HandlerFragment() {}

	public HandlerFragment(NavigationHandler handler) {
		this.handler = handler;
		Bundle args = new Bundle();
		// The handler is parcelled through NavigationHandler.writeToParcel, so a restored fragment
		// gets a copy rebuilt from its JSON, not this object.
		args.putParcelable(NavigationHandler.EXTRA_HANDLER, handler);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored copy starts with dataState NONE, so onViewCreated loads it again.
		if (handler == null && getArguments() != null) handler = getArguments().getParcelable(NavigationHandler.EXTRA_HANDLER);
	}

	public int getLayoutResourceId() {
		return R.layout.handler_fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutResourceId(), container, false);
	}

	/** Shows the handler's data, loading it first when needed. */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// No handler, or data already loaded, goes straight to content.
		if (handler == null || handler.dataState == ActionHandler.DataState.DOWNLOAD_COMPLETE) {
			initializeContent();
			return;
		}
		showLoading();
		// loadData calls initializeContent itself through refreshFragment, but only on the
		// handler's cached fragment and only while that fragment is attached.
		handler.loadData();
		// a handler that doesn't know this (recreated) fragment doesn't call it back
		if (handler.dataState == ActionHandler.DataState.DOWNLOAD_COMPLETE && handler.getFragment() != this) initializeContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applied again whenever the fragment resumes, so the title outlasts another screen's
		// title.
		if (title != null) requireActivity().setTitle(title);
	}

	public void initializeContent() {
		showContent();
	}

	public void showLoading() {
		// Does nothing before the view exists or after it is destroyed.
		if (getView() != null) ViewUtil.setVisible(getView().findViewById(R.id.handler_loading), true);
	}

	public void showContent() {
		if (getView() != null) ViewUtil.setVisible(getView().findViewById(R.id.handler_loading), false);
	}

	/** Kept until the fragment shows; the activity's title follows it. */
	public void setTitle(String title) {
		this.title = title;
		if (isResumed()) requireActivity().setTitle(title);
	}

	/** True when the fragment used the back key itself. */
	public boolean onBackKeyPressed() {
		return false;
	}

	/** Null: the activity's own bar themes apply. */
	public TopBarColorizer.Builder getThemeBuilderForBottomBar() {
		return null;
	}

	public TopBarColorizer.Builder getThemeBuilderForTopBar() {
		return null;
	}

	public boolean suppressMainToolbar() {
		return false;
	}

	@SuppressWarnings("deprecation")
	public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards to the deprecated Fragment callback, so subclasses overriding
		// onRequestPermissionsResult receive the results.
		onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
