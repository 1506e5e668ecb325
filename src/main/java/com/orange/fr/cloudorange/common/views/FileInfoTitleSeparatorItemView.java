/*
 * Shows an info item as a title separator: it inflates the separator layout and puts the item's
 * first-column text into its text view.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;

public class FileInfoTitleSeparatorItemView extends LinearLayout {

	public FileInfoTitleSeparatorItemView(Context context) {
		// The cast picks the item constructor; with a null item the text is left empty until
		// setInfo is called.
		this(context, (FileInfoView) null);
	}

	public FileInfoTitleSeparatorItemView(Context context, FileInfoView item) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_file_info_title_separator, this, true);
		if(item != null) {
			setInfo(item);
		}
	}

	/**
	 * item must not be null. If the layout has no view with the text id, nothing is shown and no
	 * error is raised.
	 */
	public void setInfo(FileInfoView item) {
		TextView tv = (TextView) findViewById(R.id.text);
		if(tv != null) tv.setText(item.getTextCol1());
	}
}
