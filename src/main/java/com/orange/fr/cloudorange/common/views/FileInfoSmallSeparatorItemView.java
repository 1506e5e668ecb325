/*
 * A light gray view whose minimum height is the screen density in whole pixels, never less than
 * one.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Thin line between two file info rows.
 */
public class FileInfoSmallSeparatorItemView extends View {

	public FileInfoSmallSeparatorItemView(Context context) {
		super(context);
		// A density of 0.75 truncates to 0, so the floor of 1 keeps the line visible.
		setMinimumHeight(Math.max(1, (int) context.getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.LTGRAY);
	}
}
