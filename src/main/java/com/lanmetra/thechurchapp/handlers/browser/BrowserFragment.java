/*
 * Shows a browser handler's page in a WebView, loading it when initializeContent runs with a
 * reload due. The back key steps through the page history before the fragment's own handling.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

/** Shows the browser handler's page in a WebView that keeps link navigation inside it. */
public class BrowserFragment extends HandlerFragment {

	/** The next URL to load; the handler's content URL when null. */
	public String originalUrl;

	private WebView webView;
	private boolean needsReload = true;

	public BrowserFragment() {}

	@SuppressLint("ValidFragment")
	public BrowserFragment(BrowserHandler handler) {
		super(handler);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.browser;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		webView = view.findViewById(R.id.browser_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes link taps load inside this WebView instead of an external
		// browser.
		webView.setWebViewClient(new WebViewClient());
		// webView is set before super runs because HandlerFragment.onViewCreated may call
		// initializeContent at once, and that returns early while webView is null.
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
		// A later view must load again, since its new WebView starts empty.
		needsReload = true;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setNeedsReload() {
		needsReload = true;
	}

	public void resetOriginalUrl() {
		originalUrl = String.valueOf(((BrowserHandler) handler).getContentUri());
	}

	/** Loads originalUrl (or the content URL) once the view exists and a reload is due. */
	@Override
	public void initializeContent() {
		if (webView == null || !needsReload) {
			return;
		}
		// Cleared before loading, so repeated calls load once until setNeedsReload runs or a new
		// view is created.
		needsReload = false;
		webView.loadUrl(originalUrl != null ? originalUrl : String.valueOf(((BrowserHandler) handler).getContentUri()));
		showContent();
	}

	@Override
	public boolean onBackKeyPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onBackKeyPressed();
	}
}
