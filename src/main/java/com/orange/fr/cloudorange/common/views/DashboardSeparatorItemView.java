/*
 * A horizontal view that inflates its separator layout into itself and shows an optional title in
 * the layout's text view; the title can be set later through setTitle.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;

public class DashboardSeparatorItemView extends LinearLayout {

	public DashboardSeparatorItemView(Context context) {
		// The cast picks the String constructor; with a null title setTitle is skipped and the
		// text view keeps whatever the inflated layout gives it.
		this(context, (String)null);
	}

	public DashboardSeparatorItemView(Context context, String title) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_dashboard_item_separator, this, true);
		if(title != null) {
			setTitle(title);
		}
	}

	/**
	 * Looks the text view up on each call, so it works only after the constructor has inflated the
	 * layout.
	 */
	public void setTitle(String title) {
		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(title);
	}
}
