/*
 * Abstract base for list data sources that a caller first configures through the setters (handler,
 * session info, connection flag, filter) and then reads through loadCursor, count, indexOf and
 * refresh, which subclasses implement. A static factory picks the concrete subclass from an item
 * origin, and a static helper finds a row by its id in any cursor.
 */
package com.orange.fr.cloudorange.common.providers;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.ContentCursorProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

public abstract class DataSource {

	protected static final AppLogger log = AppLogger.forClass(DataSource.class);

	protected Universe handler;

	protected boolean connected;

	protected ReturnSource sessionInfo;

	protected String filter;

	protected Cursor cursor = null;

	/**
	 * Returns null for any origin other than MyCo or FileTransfer, so callers must be ready for no
	 * source.
	 */
	public static DataSource create(ItemOrigin origin) {
		DataSource ds = null;
		switch (origin) {
		case MyCo:
			ds = new PagedCacheDataSource();
			break;
		case FileTransfer:
			ds = new ContentCursorProvider();
			break;
		default:
			break;
		}
		return ds;
	}

	/**
	 * Scans rows 0 to count-1 comparing column 0 with fileId, e.g. ids [a, b, c] and fileId b
	 * gives 1; the cursor's position is put back before returning, except when an exception
	 * interrupts the scan. The result is -1 when nothing matches or the scan fails.
	 */
	public static int findFilePosition(Cursor cursor, String fileId) {
		try {
			int original = cursor.getPosition();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				if (CloudUtils.equalsNullable(fileId, cursor.getString(0))) {
					cursor.moveToPosition(original);
					return i;
				}
			}
			cursor.moveToPosition(original);
		} catch (Exception e) {
			log.error("findFilePositionInCursor", "Error", e);
		}

		return -1;
	}

	public void setSessionInfo(ReturnSource sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public void setHandler(Universe handler) {
		this.handler = handler;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public abstract int indexOf(String rsrcId);

	public abstract Cursor loadCursor();

	public abstract int count();

	public abstract void refresh();

}
