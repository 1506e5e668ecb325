package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.View;

/**
 * Blank gap between groups of file info rows.
 */
public class FileInfoEmptySpaceItemView extends View {

	public FileInfoEmptySpaceItemView(Context context) {
		super(context);
		setMinimumHeight((int) (16 * context.getResources().getDisplayMetrics().density));
	}
}
