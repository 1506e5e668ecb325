/*
 * Pages through a fixed set of local HTML pages, one per entry of the urlDiscoverHtml string
 * array, each shown in a DiscoverView with a title from a string resource. instantiateItem builds
 * and adds the page and returns the view itself as the page key, which isViewFromObject compares
 * against. loadOrReload is called only for the page at initialPosition, and only the first time it
 * is built.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.DiscoverView;

public class DiscoverPagerAdapter extends PagerAdapter {
	private static final AppLogger logger = AppLogger
			.forClass(DiscoverPagerAdapter.class);
	private Context context;
	private String[] urls;

	/**
	 * Set before pages are built; together with initialShown it makes that page load once rather
	 * than on every recreation by the pager.
	 */
	private int initialPosition = 0;
	private boolean initialShown = false;

	/**
	 * Last container seen by instantiateItem or destroyItem, kept so clearViews can empty it; null
	 * until the pager first asks for or destroys a page.
	 */
	private ViewGroup container;

	public DiscoverPagerAdapter(Context context) {
		this.context = context;
		this.urls = context.getResources().getStringArray(
				R.array.urlDiscoverHtml);
	}

	public void setInitialPosition(int initialPosition) {
		this.initialPosition = initialPosition;
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		logger.debug("GenericParserAdapter", "Destroy " + object + " to position '" + position + "'");
		this.container = container;
		container.removeView((View) object);
	}

	/**
	 * clear this pager adapter to clear shown views
	 */
	public void clearViews() {
		logger.debug("GenericParserAdapter", "Clear adapter");
		if(container != null){
			container.removeAllViews();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		this.container = container;
		View view = null;
		if (position < getCount()) {
			boolean lastItem = position == getCount() - 1;
			view = createDiscoverView(lastItem, position);
			logger.debug("GenericParserAdapter", "Created view to position '" + position + "'");
			if (view != null && container != null) {
				container.addView(view);
			}
		}

		return view;
	}

	private final View createDiscoverView(boolean p_lastItem, int p_pos) {
		View result = null;
		DiscoverView discoveryWebView;
		try {
			// The title resource is looked up by name, so position 2 reads discover_title2. If no
			// such resource exists the id is 0, getString throws, and the catch returns a null
			// view.
			int resid = context
					.getResources()
					.getIdentifier(
							"discover_title" + p_pos,
							"string", context.getPackageName());
			// Array entries are paths relative to the app's assets folder.
			String htmlUrl = "file:///android_asset/" + urls[p_pos];
			discoveryWebView = new DiscoverView(context, null, htmlUrl,
					context.getResources().getString(resid));
			discoveryWebView.setTag("DISCOVER_VIEW_" + p_pos);
			if (p_pos == initialPosition && !initialShown) {
				initialShown = true;
				discoveryWebView.loadOrReload();
			}
			result = discoveryWebView;
		} catch (Throwable e) {
			logger.error("", "", e);
		}

		return result;
	}
}
