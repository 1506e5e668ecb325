/*
 * Supplies the rows of an action chooser list: the platform's dialog item layout supplies a
 * recycled TextView, and getView writes each ActionItem's display name and icon into it.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.orange.fr.cloudorange.common.dto.item.ActionItem;

import java.util.List;

/**
 * Rows of the intent chooser dialog: each action's icon beside its name.
 */
public class ChooserAdapter extends ArrayAdapter<ActionItem> {

	public ChooserAdapter(Context context, List<ActionItem> items) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		ActionItem item = getItem(position);
		view.setText(item.getDisplayName());
		Drawable icon = item.getIcon();
		if (icon != null) {
			// The icon is sized to 32 dp square in pixels, so at density 2.0 it is 64 by 64;
			// setCompoundDrawables uses the bounds already set on the drawable, so they are set
			// first.
			int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
			icon.setBounds(0, 0, size, size);
		}
		// This runs even for a null icon, so a recycled row drops the previous item's icon.
		view.setCompoundDrawables(icon, null, null, null);
		view.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
		return view;
	}
}
