/*
 * Feeds a list of FileInfoView entries to a list widget, one row per entry. getItemViewType
 * reports each entry's type so the widget hands back only a recycled row of that kind. getView
 * reuses that row in place or builds a new one for the type. Types 0 to 2 carry content pushed in
 * through setInfo; 3 and 4 are fixed spacer and separator rows.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;
import com.orange.fr.cloudorange.common.views.FileInfoEmptySpaceItemView;
import com.orange.fr.cloudorange.common.views.FileInfoSmallSeparatorItemView;
import com.orange.fr.cloudorange.common.views.FileInfoText2ColItemView;
import com.orange.fr.cloudorange.common.views.FileInfoTextItemView;
import com.orange.fr.cloudorange.common.views.FileInfoTitleSeparatorItemView;

import java.util.List;

/**
 * Adapter for file info rows. Each item's getType() picks one of five row view classes.
 */
public class FileInfoAdapter extends BaseAdapter {

	private Context context;
	/**
	 * May be null, in which case the adapter reports no rows.
	 */
	private List<FileInfoView> items;

	public FileInfoAdapter(Context c, List<FileInfoView> items) {
		super();
		this.context = c;
		this.items = items;
	}
	
	/**
	 * Replaces the reference only; no observer is notified here, so the caller must notify the
	 * list for it to show the new items.
	 */
	public void setItems(List<FileInfoView> items){
		this.items = items;
	}

	@Override
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null rather than throwing.
		return (items != null && position < items.size()) ? items
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they are not stable when the list changes.
		return position;
	}

	/**
	 * Must match the getType values 0 to 4 handled in getView. Every getItemViewType result must
	 * be below this count.
	 */
	@Override
	public int getViewTypeCount() {
		// 5 types
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		// defaults to the empty space type
		return (items != null && items.size() > position) ? items.get(position)
				.getType() : 3;
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		FileInfoView info = (FileInfoView) getItem(position);
		View view = null;
		if (info.getType() == 0) { // title separator
			// The instanceof test guards reuse across types: a text row offered for a title slot
			// is not reused but replaced.
			if (oldView != null
					&& oldView instanceof FileInfoTitleSeparatorItemView) {
				((FileInfoTitleSeparatorItemView)oldView).setInfo(info);
				view = oldView;
			} else {
				view = new FileInfoTitleSeparatorItemView(context, info);
			}
			
		} else if (info.getType() == 1) { // text
			if (oldView != null && oldView instanceof FileInfoTextItemView) {
				((FileInfoTextItemView)oldView).setInfo(info);
				view = oldView;
			} else {
				view = new FileInfoTextItemView(context, info);
			}
			
		} else if (info.getType() == 2) { // two columns text
			if (oldView != null
					&& oldView instanceof FileInfoText2ColItemView) {
				((FileInfoText2ColItemView)oldView).setInfo(info);
				view = oldView;
			} else {
				view = new FileInfoText2ColItemView(context, info);
			}
			
		} else if(info.getType() == 3){ // empty space
			// Spacer and separator rows hold no data, so a recycled one is returned as it is.
			if (oldView != null
					&& oldView instanceof FileInfoEmptySpaceItemView) {
				view = oldView;
			} else {
				view = new FileInfoEmptySpaceItemView(context);	
			}
			
		} else if(info.getType() == 4){ // small separator
			if (oldView != null
					&& oldView instanceof FileInfoSmallSeparatorItemView) {
				view = oldView;
			} else {
				view = new FileInfoSmallSeparatorItemView(context);	
			}
		}
		return view;
	}

}
