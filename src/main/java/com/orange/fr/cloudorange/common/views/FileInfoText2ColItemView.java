/*
 * Fills a two-column row from one info item: the layout is inflated into this view and the item's
 * first and second column texts go into two text views.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;

public class FileInfoText2ColItemView extends LinearLayout {

	public FileInfoText2ColItemView(Context context, FileInfoView item) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_file_info_text_2_col, this, true);
		setInfo(item);
	}

	/**
	 * item must not be null. A text view missing from the layout is skipped rather than causing a
	 * failure, so each column is filled on its own.
	 */
	public void setInfo(FileInfoView item) {
		TextView tv1 = (TextView) findViewById(R.id.text1);
		if(tv1 != null) tv1.setText(item.getTextCol1());
		TextView tv2 = (TextView) findViewById(R.id.text2);
		if(tv2 != null) tv2.setText(item.getTextCol2());
	}
}
