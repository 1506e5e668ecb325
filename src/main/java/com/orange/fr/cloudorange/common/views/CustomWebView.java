package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * {@link android.webkit.WebView} that opens every link in an external
 * activity instead of loading it itself.
 * 
 */
public class CustomWebView extends WebView {

	public CustomWebView(final Context context) {
		super(context);
		// Each constructor installs the client. A later setWebViewClient call would replace it and
		// restore in-view navigation.
		this.setWebViewClient(new UrlOpeningWebViewClient(context));
	}

	public CustomWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setWebViewClient(new UrlOpeningWebViewClient(context));
	}

	public CustomWebView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		this.setWebViewClient(new UrlOpeningWebViewClient(context));
	}

	/**
	 * The context is held weakly so the client does not keep it alive. Once the context is
	 * collected, clicked links are silently dropped.
	 */
	protected static class UrlOpeningWebViewClient extends WebViewClient {

		protected WeakReference<Context> contextRef;

		public UrlOpeningWebViewClient(final Context context) {
			this.contextRef = new WeakReference<Context>(context);
		}

		/**
		 * This always returns true, so the WebView never navigates itself. Every URL is handed to
		 * an ACTION_VIEW intent instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			try {
				final Context context = this.contextRef.get();
				if (context != null) {
					// open links to external browser
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				}
			} catch (final RuntimeException e) {
				// failures to start the activity are ignored
			}
			// and return true as we don't want to load anything...
			return true;
		}
	}
}
