/*
 * Binds cursor rows of a file grid to folder, file and "more results" cells. It also decides, for
 * the current selection mode and action, which cells show a checkbox and which rows can be tapped.
 * Each row's cursorType column holds a ListItemType ordinal; newView picks the cell class from it.
 * bindView fills folders and files, routing files through getReplacement and then updateView so
 * the audio playing flag follows the cell. isEnabled repeats the checkbox rules from raw cursor
 * values, so the two must be kept in step for checkboxes and taps to agree.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.MoreElementsGridView;
import com.orange.fr.cloudorange.common.views.content.FileGridView;
import com.orange.fr.cloudorange.common.views.content.FileView;
import com.orange.fr.cloudorange.common.views.content.FolderGridView;
import com.orange.fr.cloudorange.common.views.content.FolderView;

@TargetApi(11)
public class FileGridAdapter extends BaseAudioAdapter {

	/**
	 * Handed to every FileGridView that newView creates.
	 */
	protected ViewType fileActions;

	private static final AppLogger logger2 = AppLogger
			.forClass(FileGridAdapter.class);

	public FileGridAdapter(Context context, Cursor c, int flags,
			Universe host, ViewType fileActions) {
		super(context, c, flags);
		this.host = host;
		this.fileActions = fileActions;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are read by FileAttribute ordinal. The origin column must hold a RowSource
		// constant name, otherwise valueOf throws IllegalArgumentException.
		CacheProvider.RowSource origin = CacheProvider.RowSource.valueOf(cursor.getString(FileAttribute.cursorOrigin
				.ordinal()));
		ListItemType itemType = ListItemType.values()[cursor
				.getInt(FileAttribute.cursorType.ordinal())];
		switch (itemType) {
		case MyCoFolder:
			FolderView folderView = (FolderView) view;
			FolderDto folder = new FolderDto(cursor);
			boolean locked = folder.flags.readOnly;
			folderView.bindItem(folder, origin);

			// Worked case: a shareable, writable cloud folder with action MAIL_MULTI_CONTENT fails
			// the first test, because the action is multi-content and the folder is shareable. It
			// fails the second because its source is CLOUD, so its checkbox is shown. The same
			// folder with action DELETE passes the first test, so its checkbox is hidden.
			if (selectionMode == CheckboxMode.FOLDER_ONLY
					|| selectionMode == CheckboxMode.BOTH_FILE_FOLDER) {
				if ((!locked
						&& (!isMultiContent() || !folder.flags.shareable))
						// folder not from cloud and action limited to cloud folders
						|| (folder.getSource() != Backend.CLOUD &&
						(selectionType == FileAction.FACEBOOK
						|| selectionType == FileAction.MAIL_MULTI_CONTENT
						|| selectionType == FileAction.SMS_MULTI_CONTENT
						|| selectionType == FileAction.COPY_PASTE
						|| selectionType == FileAction.DELETE
						|| selectionType == FileAction.RENAME
						|| selectionType == FileAction.COPY
						|| selectionType == FileAction.MOVE))
						) {
					folderView.hideCheckBox();
				} else {
					folderView.showCheckBox();
				}
			} else {
				folderView.hideCheckBox();
			}
			break;

		case MyCoFile:
			FileView fileView = (FileView) view;
			// Read before rebinding so updateView can drop the map entry of the item this recycled
			// cell showed before.
			String oldFileId =(fileView.getItem() != null)? fileView.getItem().getId(): null;
			// A FileDto registered through replaceItem takes the place of the cursor values.
			FileDto file = (FileDto) getReplacement(new FileDto(cursor));
			fileView.bindItem(file, origin);
			if (selectionMode == CheckboxMode.FILE_ONLY
					|| selectionMode == CheckboxMode.BOTH_FILE_FOLDER) {
				// The checkbox is hidden for an infected file unless deleting, and for a document
				// with no MIME type when the action is OFFLINE. It is also hidden for a non-cloud
				// file when the action is one of the cloud-only ones listed. This list omits the
				// multi-content actions and COPY that the folder rule includes.
				if ((file.isInfected() && selectionType != FileAction.DELETE)
						// do not accept empty documents for offline : place holder
						|| (file.type == MediaType.Document && file.getMimeType() == null && selectionType == FileAction.OFFLINE)
						// file not from cloud and action limited to cloud files
						|| (file.getSource() != Backend.CLOUD
						    && (selectionType == FileAction.FACEBOOK
						    || selectionType == FileAction.COPY_PASTE
							|| selectionType == FileAction.DELETE
							|| selectionType == FileAction.RENAME
							|| selectionType == FileAction.MOVE))) {
					fileView.hideCheckBox();
				} else {
					fileView.showCheckBox();
				}
			} else {
				fileView.hideCheckBox();
			}
			updateView(oldFileId, fileView);
			break;

		// More-results cells need no binding here.
		case MoreResult:
		case MoreResultInProgress:
		default:
			break;
		}
	}

	@Override
	public int getViewTypeCount() {
		// 4 view type
		return 4;
	}

	/**
	 * Returns the stored type value directly, so it must stay below getViewTypeCount; the shared
	 * cursor is left at position.
	 */
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor.getInt(FileAttribute.cursorType.ordinal());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = null;
		ListItemType itemType = ListItemType.values()[cursor
				.getInt(FileAttribute.cursorType.ordinal())];
		switch (itemType) {
		case MyCoFolder:
			itemView = new FolderGridView(context);
			break;
		case MyCoFile:
			itemView = new FileGridView(context, host, fileActions);
			break;

		case MoreResult:
			itemView = new MoreElementsGridView(context, false);
			break;
		case MoreResultInProgress:
			itemView = new MoreElementsGridView(context, true);
			break;
		default:
			break;
		}
		return itemView;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean result = true;
		// With no checkbox mode every row stays enabled.
		if (selectionMode != CheckboxMode.NO_CHECKBOX) {
			int viewType = getItemViewType(position);
			Cursor c = getCursor();
			c.moveToPosition(position);
			if (viewType == ListItemType.MyCoFolder.ordinal()) {
				FolderDto f = new FolderDto(c);
				
				// FILE_ONLY mode disables every folder; otherwise the same test as the folder
				// checkbox in bindView applies.
				if (selectionMode == CheckboxMode.FILE_ONLY || 
						(selectionMode != CheckboxMode.NO_CHECKBOX 
							&& !f.flags.readOnly
							&& (!isMultiContent() || !f.flags.shareable))
						// folder not from cloud and action limited to cloud folders
						|| (f.getSource() != Backend.CLOUD 
							&& (selectionType == FileAction.FACEBOOK
							|| selectionType == FileAction.MAIL_MULTI_CONTENT
							|| selectionType == FileAction.SMS_MULTI_CONTENT
							|| selectionType == FileAction.COPY_PASTE
							|| selectionType == FileAction.DELETE
							|| selectionType == FileAction.RENAME
							|| selectionType == FileAction.COPY
							|| selectionType == FileAction.MOVE))) {
					result = false;
				}
			} else if (viewType == ListItemType.MyCoFile.ordinal()) {
				// Built from cursor values only, so a replacement registered with replaceItem does
				// not affect whether the row is enabled.
				FileDto file = new FileDto(c);
				// A file row is disabled when files are not selectable in this mode, then by the
				// same three exclusions as the file checkbox in bindView.
				if (file == null
						|| (selectionMode != CheckboxMode.FILE_ONLY
							&& selectionMode != CheckboxMode.BOTH_FILE_FOLDER)
						|| (file.isInfected() && selectionType != FileAction.DELETE)
						// do not accept empty documents for offline : place holder
						|| (file.type == MediaType.Document && file.getMimeType() == null && selectionType == FileAction.OFFLINE)
						// file not from cloud and action limited to cloud files
						|| (file.getSource() != Backend.CLOUD
						    && (selectionType == FileAction.FACEBOOK
						    || selectionType == FileAction.COPY_PASTE
							|| selectionType == FileAction.DELETE
							|| selectionType == FileAction.RENAME
							|| selectionType == FileAction.MOVE))) {
					result = false;
				}
			} else if (viewType == ListItemType.MoreResult.ordinal()
					|| viewType == ListItemType.MoreResultInProgress.ordinal()) {
				// More-results rows never take part in a selection.
				result = false;
			}
		}
		return result;
	}
}
