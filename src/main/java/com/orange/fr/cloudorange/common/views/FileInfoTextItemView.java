/*
 * Shows one info item as a single line of text, using the item's first-column text in a view
 * inflated from its own layout.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;

public class FileInfoTextItemView extends LinearLayout {

	public FileInfoTextItemView(Context context) {
		// The cast picks the item constructor; a null item skips setInfo and leaves the text view
		// empty.
		this(context, (FileInfoView) null);
	}

	public FileInfoTextItemView(Context context, FileInfoView item) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_file_info_text, this, true);
		if(item != null) {
			setInfo(item);
		}
	}

	/**
	 * item must not be null; only getTextCol1 is read.
	 */
	public void setInfo(FileInfoView item) {
		TextView tv = (TextView) findViewById(R.id.text);
		if(tv != null) tv.setText(item.getTextCol1());
	}

}
