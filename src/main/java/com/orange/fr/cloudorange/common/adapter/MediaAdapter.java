package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.support.MultiSelectManager;

import java.util.List;

/**
 * Rows of the local media gallery: with a column width, square grid cells showing the media's
 * thumbnail; with -1, list rows with the name and the folder's media count. Each row shows the
 * check state the selection manager holds for its item. The filter and folder are those the
 * items were listed with.
 */
public class MediaAdapter extends ArrayAdapter<MediaItem> {

	private final MultiSelectManager selectionManager;
	private int columnWidth;

	public MediaAdapter(Context context, List<MediaItem> items, MediaFilter mediaFilter, int columnWidth,
			FolderItem currentFolder, MultiSelectManager selectionManager) {
		super(context, 0, items);
		this.columnWidth = columnWidth;
		this.selectionManager = selectionManager;
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
		MediaItem item = getItem(position);
		if (selectionManager != null) {
			item.setCheckState(selectionManager.getCheckState(item));
		}
		row.bind(item);
		return row;
	}

	private class Row extends LinearLayout {
		private final ImageView thumb;
		private final TextView name;
		private final TextView count;
		private final CheckBox check;

		Row(Context context) {
			super(context);
			setGravity(Gravity.CENTER_VERTICAL);
			thumb = new ImageView(context);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			name = new TextView(context);
			count = new TextView(context);
			check = new CheckBox(context);
			// The list handles clicks; the box only shows the state.
			check.setClickable(false);
			check.setFocusable(false);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.addView(name);
			texts.addView(count);
			addView(thumb);
			addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			addView(check);
		}

		void bind(MediaItem item) {
			boolean grid = columnWidth > 0;
			setOrientation(grid ? VERTICAL : HORIZONTAL);
			setLayoutParams(new AbsListView.LayoutParams(grid ? columnWidth : AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			int side = grid ? columnWidth : (int) (48 * getResources().getDisplayMetrics().density);
			thumb.setLayoutParams(new LayoutParams(side, side));
			thumb.setImageDrawable(null);
			if (item instanceof FileItem && ImageLoader.getInstance().isInited()) {
				FileItem file = (FileItem) item;
				String uri = file.getContentUri() != null ? file.getContentUri() : file.getUri();
				if (uri != null) {
					ImageLoader.getInstance().displayImage(uri, thumb);
				}
			}
			thumb.setVisibility(grid || item instanceof FileItem ? VISIBLE : GONE);
			name.setText(item.getName());
			// The folder list opens the sub-folder named by a row's txtFolder view.
			name.setId(item.isFolder() ? R.id.txtFolder : View.NO_ID);
			// Folders show how many media they hold.
			if (item.isFolder()) {
				count.setText(String.valueOf(item.getTotalCount()));
				count.setVisibility(VISIBLE);
			} else {
				count.setVisibility(GONE);
			}
			check.setChecked(item.getCheckState() == CheckState.CHECKED);
			check.setAlpha(item.getCheckState() == CheckState.UNDETERMINATED ? 0.5f : 1f);
		}
	}
}
