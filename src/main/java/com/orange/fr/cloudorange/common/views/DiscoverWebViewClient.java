package com.orange.fr.cloudorange.common.views;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 
 * Classe pour contrôler les callbacks de la WebView.
 */
class DiscoverWebViewClient extends WebViewClient {
	
	/** La vue à contrôler. */
	final DiscoverView view;

	/**
	 * Le constructeur par la vue {@link DiscoverView}.
	 * @param view La vue à contrôler.
	 */
	DiscoverWebViewClient(final DiscoverView view) {
		super();
		this.view = view;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// this.view is the DiscoverView, because the parameter named view is the WebView that
		// shadows it. The WebView is made visible only once the page has finished loading.
		this.view.webView.setVisibility(View.VISIBLE);
	}
}
