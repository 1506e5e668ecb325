/*
 * Reads and writes the Android contacts provider for contact import and migration. One method
 * lists the entries of the icc/adn provider as ContactKey values, and another lists one account's
 * phone numbers as RawContactRecord values. Two batch methods either create a raw contact with a
 * name and a phone, or append a phone row to existing raw contacts; ContactSyncImpl compares the
 * two lists to choose between them for each entry. The last method re-creates each raw contact of
 * the configured phone account through a vCard round trip under another account name, then deletes
 * the original.
 */
package com.orange.sync.fr.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;

import com.gallavio.common.pim.model.common.VCardProperty;
import com.orange.sync.fr.conf.SyncConfig;
import com.orange.sync.fr.source.pim.contact.ContactsVCardWriter;
import com.orange.sync.fr.source.pim.contact.VCardParser;
import com.orange.sync.fr.source.pim.contact.VCardWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContactProviderUtils {

	/**
	 * Each row's name and number columns become one ContactKey, kept in cursor order with
	 * duplicates. A null cursor yields an empty list.
	 */
	public static List listSimContacts(Context context) {
		List list = new ArrayList();
		String name;
		String phone;
		Uri uri = Uri.parse("content://icc/adn");
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c == null) return list;
		while (c.moveToNext()) {
			name = c.getString(c.getColumnIndex("name"));
			phone = c.getString(c.getColumnIndex("number"));
			list.add(new ContactKey(name, phone));
		}
		c.close();
		return list;
	}

	/**
	 * Only non-deleted raw contacts of the given account whose display name came from a structured
	 * name are read; the others are skipped without a phone lookup. Each phone data row gives one
	 * record, so a raw contact with two numbers yields two records sharing one id, and a raw
	 * contact with no phone yields none.
	 */
	public static List listAccountContacts(Context context, Account account) {
		List list = new ArrayList();
		long rawId;
		String name;
		String phone;


		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(RawContacts.CONTENT_URI, 
			new String[] { RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY, 
				RawContacts.DISPLAY_NAME_SOURCE }, RawContacts.ACCOUNT_NAME + " = ? AND " 
				+ RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.DELETED + "=0", 
			new String[] { account.name, account.type }, null);

		while (c.moveToNext()) {
			rawId = c.getLong(0);
			name = c.getString(1);

			// DISPLAY_NAME_SOURCE is read as a string, so it is compared against the
			// STRUCTURED_NAME constant turned into its decimal text.
			if (c.getString(2).equals(DisplayNameSources.STRUCTURED_NAME + "")) {
				Cursor p = resolver.query(
					Uri.withAppendedPath(
						ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), 
						Entity.CONTENT_DIRECTORY), 
					new String[] { Entity.DATA4, Entity.DATA1 }, 
					Entity.MIMETYPE + " = ?", 
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, 
					null);

				while (p.moveToNext()) {
					// For phone rows DATA4 holds the normalized number. When it is null the plain
					// DATA1 number is used instead, and a row with neither is dropped.
					phone = p.getString(p.getColumnIndex(Entity.DATA4));
					if (phone == null) phone = p.getString(p.getColumnIndex(Entity.DATA1));
					if (phone != null) 
						list.add(new RawContactRecord(rawId, name, phone));
				}
				p.close();
			}
		}
		c.close();
		return list;
	}

	/**
	 * Inserts the raw contact, its name and its phone as one batch. The data rows reference index
	 * rawContactIndex, the raw contact inserted earlier in the same batch, for their
	 * RAW_CONTACT_ID. Any batch failure returns false.
	 */
	public static boolean createRawContact(Context context, 
			ContactKey contact, Account account) {

		boolean result = true;
		new StringBuilder("Creating 1 raw contact with value: ").append(contact);
		ContentResolver resolver = context.getContentResolver();
		ArrayList operations = new ArrayList();

		// The list is still empty here, so the index is 0 and both data inserts below take their
		// raw contact id from the first result of the batch.
		int rawContactIndex = operations.size();
		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
			.withValue(RawContacts.ACCOUNT_NAME, account.name)
			.withValue(RawContacts.ACCOUNT_TYPE, account.type)
			.withValue(RawContacts.AGGREGATION_MODE, Integer.valueOf(RawContacts.AGGREGATION_MODE_DEFAULT))
			.build());
		operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
			.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
			.withValue(StructuredName.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
			.withValue(StructuredName.DISPLAY_NAME, contact.getName())
			.withYieldAllowed(true)
			.build());

		// The phone row gets type TYPE_OTHER and carries both the number and its normalized form
		// from the ContactKey.
		operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
			.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactIndex)
			.withValue(Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
			.withValue(Phone.NUMBER, contact.getPhone())
			.withValue(Phone.NORMALIZED_NUMBER, contact.getNormalizedPhone())
			.withValue(Phone.TYPE, Integer.valueOf(Phone.TYPE_OTHER)).build());

		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Adds a new phone data row to each listed raw contact rather than changing existing rows. The
	 * whole loop body sits in the for statement's update clause, which calls iterator.next once
	 * per pass. All inserts go in one batch, and any exception from it returns false; an empty
	 * list sends an empty batch.
	 */
	public static boolean updateRawContacts(Context context, 
		ContactKey contact, List phoneContacts) {

		boolean result = true;
		int count = phoneContacts.size();
		new StringBuilder("Updating ").append(count).append(" raw contact(s) with value: ").append(contact);

		ContentResolver resolver = context.getContentResolver();

		ArrayList operations = new ArrayList();
		for (Iterator iterator = phoneContacts.iterator(); 
				iterator.hasNext(); operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI) .withValue(Phone.RAW_CONTACT_ID, Long.valueOf(((RawContactRecord) iterator.next()).rawContactId)).withValue(Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, contact.getPhone()).withValue(Phone.NORMALIZED_NUMBER, contact.getNormalizedPhone()).withValue(Phone.TYPE, Integer.valueOf(Phone.TYPE_OTHER)).build())) {}
		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/*
	 * Migrate import 
	 */
	public static boolean migrateContactsAccount(Context context, String accountName) {
		// Stays false when the migration is skipped or fails. True is returned only after the
		// cursor has run out of raw contacts.
		boolean flag = false;
		// SyncConfig.debugMode is set during setup from whether a local phone account was found,
		// so migration runs only on such devices and only with logging on.
		if (SyncConfig.loggingEnabled && SyncConfig.debugMode) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, 
						new String[] { "_id" }, 
						"account_name = ? AND account_type = ?", 
						new String[]{ SyncConfig.phoneAccountName, SyncConfig.phoneAccountType }, 
						null);
				// Each pass exports one raw contact to vCard text, parses it back and re-adds it
				// under accountName. The loop ends only when the cursor runs out or an exception
				// escapes it.
				do {
					if (!cursor.moveToNext()) {
						cursor.close();
						return true;
					}
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					VCardWriter writer = new ContactsVCardWriter(context);
					writer.getItem("" + cursor.getInt(0)).write(stream, writer.getFormat());
					VCardParser parser = new VCardParser();
					parser.parse(stream.toString().getBytes());
					writer.reset();
					List parsedContact = parser.properties;
					if (parsedContact.size() > 0) {
						for (int index = 0; index < parsedContact.size(); index++) {
							VCardProperty property = (VCardProperty) parsedContact.get(index);
							// Any X-SYNCACCOUNT-ID property in the parsed card is overwritten with
							// "0" before the copy is added.
							if (property.name.equals("X-SYNCACCOUNT-ID"))
								property.value.setValue((Object) "0");
						}
					}
					writer.accountName = accountName;
					writer.addContact(parser);
					writer.commit();
					// The original is deleted only after the copy has been committed, so a failure
					// between the two commits leaves both contacts in place rather than neither.
					writer.deleteContact("" + cursor.getInt(0));
					writer.commit();
				} while (true);
			} catch (Exception e) { 
				e.printStackTrace(); 
				if (cursor != null) cursor.close();
			}
		}	
		return flag;
	}
}
