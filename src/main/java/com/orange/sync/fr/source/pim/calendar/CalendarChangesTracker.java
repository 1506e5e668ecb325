package com.orange.sync.fr.source.pim.calendar;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.gallavio.sync.SyncItem;
import com.gallavio.util.SyncLog;
import com.orange.sync.fr.conf.SyncConfig;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/*
 * Tracks the local changes of the calendars and events of the sync account,
 * using the dirty flag of the calendar provider.
 */
public final class CalendarChangesTracker extends com.gallavio.sync.client.ChangesTracker {

	protected Context context;
	protected ContentResolver resolver;

	private EventSchema eventSchema;
	private CalendarSchema calendarSchema;

	/**
	 * Creates a tracker on the given Context, using the given tracker storage.
	 * 
	 * @param context
	 * @param trackerStorage
	 */
	public CalendarChangesTracker(Context context, com.gallavio.storage.StringKeyValueStore trackerStorage) {
		super(trackerStorage);
		this.context = context;
		resolver = context.getContentResolver();
		// API 14 introduced CalendarContract; older releases need the raw column names of the
		// legacy schemas.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calendarSchema = new LegacyCalendarSchema(CalendarProviderHelper.resolveAuthority());
			eventSchema = new LegacyEventSchema(CalendarProviderHelper.resolveAuthority());
		} else {
			calendarSchema = new ModernCalendarSchema(context, CalendarProviderHelper.resolveAuthority());
			eventSchema = new ModernEventSchema(context, CalendarProviderHelper.resolveAuthority());
		}
	}

	// Used to specify the sync adapter flag
	private static Uri withSyncAdapterFlag(Uri uri) {
		Uri.Builder builder = uri.buildUpon();
		// ContactsContract and CalendarContract share the "caller_is_syncadapter" parameter name,
		// so this works on calendar URIs too.
		builder.appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, "true");
		return builder.build();
	}

	/**
	 * Keys are "calendar_<id>" or "event_<id>"; any other key, or a row that no longer exists,
	 * counts as not dirty. An unparsable id leaves -1 in the URI.
	 */
	private boolean isDirty(String key) {
		long id=-1;
		if (key.startsWith("calendar_")) {
			try {
				id = Long.parseLong(key.substring(9));
			} catch (Exception e) {
				//nop
			}
			// Calendars are looked up on the unfiltered content URI, events on the
			// account-filtered one.
			Uri uri = ContentUris.withAppendedId(calendarSchema.getContentUri(), id);
			Cursor cursor = resolver.query(uri, calendarProjection(), null, null, null);
			if (cursor.getCount()==0) { //no longer present
				cursor.close();
				return false;
			}
			cursor.moveToFirst();
			String dirty = cursor.getString(cursor.getColumnIndex(calendarSchema.getDirtyColumn()));
			cursor.close();
			// Only the exact string "1" counts as dirty.
			return "1".equals(dirty);
		}			
		else if (key.startsWith("event_")) {
			try {
				id = Long.parseLong(key.substring(6));
			} catch (Exception e) {
				//nop;
			}
			Uri uri = ContentUris.withAppendedId(eventSchema.getFilteredUri(), id);
			Cursor cursor = resolver.query(uri, eventProjection(), null, null, null);
			if (cursor.getCount()==0) {
				cursor.close();
				return false;
			}
			cursor.moveToFirst();
			String dirty = cursor.getString(cursor.getColumnIndex(eventSchema.getDirtyColumn()));
			cursor.close();
			return "1".equals(dirty);
		} else { //unidentified (?)
			return false;
		}
	}

	/* 
	 * Finds the events belonging to the given calendars.
	 */
	private long[] findEventIds(long[] calIds) { 
		int count = calIds.length;
		String[] ids = new String[count];
		for(int i=0;i<count;i++){
			ids[i]= String.valueOf(calIds[i]);
		}
		Uri uri = eventSchema.getFilteredUri();
		String[] projection = eventProjection();
		// One "calendar_id = ?" term per calendar, joined with OR; e.g. calIds {4, 7} gives
		// "calendar_id = ? OR calendar_id = ?" with args {"4", "7"}. With no calendars the where
		// string is empty.
		StringBuilder where = new StringBuilder();
		for (int i=0;i<ids.length;i++) {
			if (i>0) {
				where.append(" OR ");
			}
			where.append(eventSchema.getCalendarIdColumn()+" = ?");
		}
		String[] selectionArgs = ids;
		String sortOrder = eventSchema.getIdColumn()+" ASC";

		Cursor cursor = resolver.query(uri, projection, where.toString(),selectionArgs, sortOrder);
		int n = 0;
		long[] foundIds = new long[cursor.getCount()];
		while (cursor.moveToNext()) {
			foundIds[n++] = cursor.getLong(cursor.getColumnIndex(eventSchema.getIdColumn()));
		}
		cursor.close();
		return foundIds;
	}

	private String[] calendarProjection() {
		String[] projection =  {
				calendarSchema.getIdColumn(),
				calendarSchema.getDirtyColumn()
		};
		return projection;
	}
	private String[] eventProjection() {
		String[] projection =  {
				eventSchema.getIdColumn(),
				eventSchema.getDirtyColumn()
		};
		return projection;
	}

	/**
	 * @return the ids of the calendars of the sync account
	 */
	private long[] findCalendarIds() {
		// Account throws IllegalArgumentException when SyncConfig.accountName is null or empty.
		Account account = new Account(SyncConfig.accountName, "com.orange.sync.fr");
		Uri uri = calendarSchema.getFilteredUri();
		String[] projection = calendarProjection();
		String selection = calendarSchema.getAccountNameColumn() + " = ? AND "
		+ calendarSchema.getAccountTypeColumn() + " = ?";
		String[] selectionArgs = new String[] {
				account.name, 
				account.type};
		String sortOrder =  calendarSchema.getIdColumn()+" ASC";

		Cursor cursor = resolver.query(uri,projection,selection,selectionArgs, sortOrder);
		int n = 0;
		long[] foundIds = new long[cursor.getCount()];
		while(cursor.moveToNext()) {
			foundIds[n++] = cursor.getLong(cursor.getColumnIndex(calendarSchema.getIdColumn()));
		}
		cursor.close();
		return foundIds;
	}

	// All items share the same fingerprint; changes are detected through the dirty flag.
	@Override
	protected final String computeFingerprint(SyncItem item) {
		if(SyncLog.isLoggable(3)) {
			SyncLog.debug("CalendarEventChangesTracker", "computeFingerprint");
		}
		return "1";
	}

	/**
	 * Marks the item with the given status as clean, i.e. without pending
	 * modifications.
	 * 
	 * @param key
	 *            the item key
	 * @param status
	 *            the item status
	 */
	@Override
	protected final void setItemStatus(String key, int status) {
		long id=-1;
		
		// The storage is updated first; the dirty flag is cleared only when isSuccess(status) holds
		// and status is not 3.
		super.setItemStatus(key, status);
		if(!isSuccess(status) || status==3) {
			return;
		}

		if (key.startsWith("calendar_")) {
			try {
				id = Long.parseLong(key.substring(9));
			} catch (Exception e) {
				//nop
			}
			// The sync adapter flag keeps the provider from setting the dirty flag again on this
			// very update; the filtered URI carries the account parameters the modern provider
			// requires with that flag.
			Uri uri = withSyncAdapterFlag(calendarSchema.getFilteredUri());
			uri = ContentUris.withAppendedId(uri, id);
			final ContentValues values = new ContentValues();
			values.put(calendarSchema.getDirtyColumn(), Integer.valueOf(0));
			resolver.update(uri, values, null, null);
		} else {
			if (key.startsWith("event_")) {
				try {
					id = Long.parseLong(key.substring(6));
				} catch (Exception e) {
					//nop
				}
				Uri uri = withSyncAdapterFlag(eventSchema.getFilteredUri());
				uri = ContentUris.withAppendedId(uri, id);
				final ContentValues values = new ContentValues();
				values.put(eventSchema.getDirtyColumn(), Integer.valueOf(0));
				resolver.update(uri, values, null, null);
			}
		}
	}
	
	
	
	/**
	 * Computes the changes of the calendars and events existing locally:
	 * keys found in the storage but not locally are considered
	 * as deleted. Keys found locally but not in the storage
	 * are considered as new.
	 *
	 * @param newItems 		the table where to store new items.
	 * @param updatedItems 	the table where to store updated items.
	 * @param deletedItems 	the table where to store deleted item
	 */
	@Override
	protected synchronized final void computeChanges(Hashtable newItems, Hashtable updatedItems, Hashtable deletedItems) {

		Set<String> oldKeys = new HashSet<String>();
		Set<String> newKeys = new HashSet<String>();

		try {
			// A load failure aborts the scan before any table is filled.
			storage.load();
		} catch (Exception e) {
			throw new com.gallavio.sync.client.TrackerException("Cannot load tracker status");
		}

		String key = null;
		Enumeration entries = storage.getEntries();
		while(entries.hasMoreElements()) {
			key = ((com.gallavio.storage.KeyValuePair)entries.nextElement()).key;
			oldKeys.add(key);
		}

		// calendars first, events are then restricted to them
		long calIds[] = findCalendarIds();
		
		for(long id:calIds) {
			key = "calendar_"+id;
			newKeys.add(key);
		}
		
		long[] evIds = findEventIds(calIds);
		for(long id: evIds) {
			key = "event_" + id;
			newKeys.add(key);
		}
		
		// keys is new minus old (added), keysToDelete is old minus new, keysToUpdate is the keys
		// on both sides. E.g. old {calendar_1, event_5, event_6}, new {calendar_1, event_6,
		// event_9}: added {event_9}, deleted {event_5}, update candidates {calendar_1, event_6}.
		Set<String> keys = new HashSet<String>(newKeys);
		keys.removeAll(oldKeys);
		
		Set<String> keysToDelete = new HashSet<String>(oldKeys);
		keysToDelete.removeAll(newKeys);
				
		Set<String> keysToUpdate = new HashSet<String>(newKeys);
		keysToUpdate.addAll(oldKeys);
		keysToUpdate.removeAll(keys);
		keysToUpdate.removeAll(keysToDelete);
		
		// An added key is reported only if its row is dirty.
		for(String k: keys) {
			if(isDirty(k)) {
				//it's an additional item
				newItems.put(k, computeFingerprint(null));
			}
		}
		// Deletions are reported without a dirty check, since the row is gone.
		for(String k: keysToDelete) {
			//it's a deleted item
			deletedItems.put(k, computeFingerprint(null));
		}
		
		for(String k: keysToUpdate) {
			if(isDirty(k)) {
				if(!k.startsWith("calendar_")) { //calendar changes are ignored
					updatedItems.put(k, computeFingerprint(null));
				}
			}
		}
		
		return;
	}
}
