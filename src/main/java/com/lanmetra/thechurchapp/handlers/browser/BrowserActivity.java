/*
 * Hosts a browser handler on its own screen, restoring the handler from the intent extra where
 * NavigationHandler.getIntent put it.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Bundle;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/** A browser handler on its own screen: the handler comes in the intent (NavigationHandler.getIntent). */
public class BrowserActivity extends BaseActivity {

	private NavigationHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before setContentView and setUpRootViews, so getCurrentNavigationHandler
		// already returns it while they run; null when the extra is absent.
		handler = getIntent().getParcelableExtra(NavigationHandler.EXTRA_HANDLER);
		setContentView(R.layout.handler_activity);
		setUpRootViews();
	}

	@Override
	public NavigationHandler getCurrentNavigationHandler() {
		return handler;
	}
}
