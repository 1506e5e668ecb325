/*
 * A grid footer that inflates either a progress layout or a button layout, chosen once when the
 * view is built.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.orange.fr.cloudorange.R;

public class MoreElementsGridView extends LinearLayout {
	public MoreElementsGridView(Context context, boolean isLoading) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (isLoading) {
			inflater.inflate(R.layout.view_grid_more_result_progress, this,
					true);
		} else {
			inflater.inflate(R.layout.view_grid_more_result_button, this, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions, so the height is measured under the same
		// constraint as the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
