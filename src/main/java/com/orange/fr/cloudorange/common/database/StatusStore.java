package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;

import java.util.Date;

/**
 * Synchro status store
 */
public class StatusStore extends ContentDao {

	/**
	 * Columns constants for request queries
	 */
	private static String[] statusColumns = { "synchro_status_synchro_type",
																						"synchro_status_synchro_state",
																						"synchro_status_last_synchro_state",
																						"synchro_status_begin_date",
																						"synchro_status_end_date",
																						"synchro_status_failure_cause",
																						"synchro_status_item_position",
																						"synchro_status_item_count" };

	/**
	 * Insert a new status
	 * @param status - status to insert
	 * @return insert result
	 */
	public long insertStatus(SynchroStatus status) {
		return insert("synchro_status", null, toContentValues(status));
	}

	/**
	 * Find status by type
	 * @param type - type to find
	 * @return status found or null
	 */
	public SynchroStatus findStatus(SyncScope type) {
		// The selection matches on the scope's bit value. The column order in statusColumns fixes
		// the indexes 0 to 7 that fromCursor reads, so the two must change together.
		Cursor curStatusStatus = queryWithSort("synchro_status",
													 statusColumns,
													 "synchro_status_synchro_type = " + type.getMediaTypeBitValue(),
													 null,
													 null,
													 null,
													 null);

		SynchroStatus status = null;
		// If several rows share a type, only the first one returned is used. If none match, null
		// is returned.
		if (curStatusStatus.moveToFirst()) {
			status = fromCursor(curStatusStatus);
		}
		curStatusStatus.close();

		return status;
	}

	/**
	 * Update a status
	 * @param status - status to update
	 * @return number of updated rows
	 */
	public int updateStatus(SynchroStatus status) {
		// Rows are matched by synchro type, so a type with no stored row updates nothing and
		// returns 0. Such a status has to go through insertStatus first.
		return update("synchro_status",
			 							 toContentValues(status),
										 "synchro_status_synchro_type = " + status.getSynchroType().getMediaTypeBitValue(),
										 null);
	}

	/**
	 * Delete all status from store
	 * @return number of deleted rows
	 */
	public int deleteAll() {
		return delete("synchro_status", null, null);
	}

	/**
	 * Build Content Values necessary for put values in store
	 * @param status - status to use
	 * @return content values
	 */
	public ContentValues toContentValues(SynchroStatus status) {
		ContentValues values = new ContentValues();

		// Every getter used here must return non-null, or building the values fails. Enums are
		// stored by name() and dates as epoch milliseconds.
		values.put("synchro_status_synchro_type", status.getSynchroType().getMediaTypeBitValue());
		values.put("synchro_status_synchro_state", status.getSynchroState().name());
		values.put("synchro_status_last_synchro_state", status.getLastSynchroState().name());
		values.put("synchro_status_begin_date", status.getDateSynchroBegin().getTime());
		values.put("synchro_status_end_date", status.getDateSynchroEnd().getTime());
		values.put("synchro_status_failure_cause", status.getFailureCause().name());
		values.put("synchro_status_item_position", status.getSynchroItemPosition());
		values.put("synchro_status_item_count", status.getSynchroItemCount());

		return values;
	}

	/**
	 * Build status from a cursor
	 * @param cursor - cursor to use
	 * @return status created
	 */
	private SynchroStatus fromCursor(Cursor cursor) {
		// Column indexes follow the order of statusColumns.
		SynchroStatus status = new SynchroStatus(SyncScope.fromBitValue(cursor.getInt(0)));
		try {
			// A null or unknown stored name makes valueOf throw. The field then falls back to
			// Unknown instead of failing the whole read, so renaming an enum constant turns old
			// rows into Unknown.
			status.setSynchroState(SyncStatus.valueOf(cursor.getString(1)));
		}
		catch (Exception e) {
			status.setSynchroState(SyncStatus.Unknown);
		}
		try {
			status.setLastSynchroState(SyncStatus.valueOf(cursor.getString(2)));
		}
		catch (Exception e) {
			status.setLastSynchroState(SyncStatus.Unknown);
		}
		try {
			status.setFailureCause(TransferError.valueOf(cursor.getString(5)));
		}
		catch (Exception e) {
			status.setFailureCause(TransferError.Unknown);
		}
		// Dates are rebuilt from the stored milliseconds.
		status.setDateSynchroBegin(new Date(cursor.getLong(3)));
		status.setDateSynchroEnd(new Date(cursor.getLong(4)));
		status.setSynchroItemPosition(cursor.getInt(6));
		status.setSynchroItemCount(cursor.getInt(7));

		return status;
	}

}
