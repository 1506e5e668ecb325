package com.orange.fr.cloudorange.common.support;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.model.CursorColumn;
import com.orange.fr.cloudorange.common.providers.DataSource;

/**
 * Data source of the one-file view opened from the transfer center: a cursor holding the
 * transfer whose row id is the filter, in the columns of {@link CursorColumn}.
 */
public class ContentCursorProvider extends DataSource {

	@Override
	public Cursor loadCursor() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		MatrixCursor transfers = new MatrixCursor(CursorColumn.getColumnNames());
		if (filter != null) {
			FileTransferDao transfer = FileTransferManager.getInstance().getFileById(Long.parseLong(filter));
			String[] values = transfer == null ? null : FileTransferManager.getCursorValuesFromFile(transfer);
			if (values != null) {
				transfers.addRow(values);
			} else {
				log.error("loadCursor", "No transfer to show for id " + filter);
			}
		}
		cursor = transfers;
		return cursor;
	}

	@Override
	public int indexOf(String rsrcId) {
		return cursor == null ? -1 : findFilePosition(cursor, rsrcId);
	}

	@Override
	public int count() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public void refresh() {
		loadCursor();
	}
}
