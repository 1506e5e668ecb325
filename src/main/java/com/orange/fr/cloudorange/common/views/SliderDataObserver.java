/*
 * After a data change, a null or empty adapter makes the slider reset itself via setAdapter with
 * no slide direction.
 */
package com.orange.fr.cloudorange.common.views;

import android.database.DataSetObserver;

class SliderDataObserver extends DataSetObserver {
	final ListViewSlider slider;

	SliderDataObserver(ListViewSlider listViewSlider) {
		slider = listViewSlider;
	}

	@Override
	public void onChanged() {
		super.onChanged();
		if(slider.adapter == null || slider.adapter.isEmpty()) {
			slider.setAdapter(slider.adapter, ListViewSlider.SlideDirection.None);
		}
	}
}
