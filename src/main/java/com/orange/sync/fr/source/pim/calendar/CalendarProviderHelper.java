package com.orange.sync.fr.source.pim.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Gives access to the calendar, event and item schemas of the Android
 * calendar provider, and to related helpers.
 */
public final class CalendarProviderHelper {

	private Context context;

	private ItemSchema itemSchema;
	public CalendarSchema calendarSchema;
	public EventSchema eventSchema;
	
	private static String authority = null;

	/**
	 * Cached once per process; API 8 (FROYO) and later use "com.android.calendar", older releases
	 * "calendar".
	 */
	static String resolveAuthority() {
		if (authority == null) {
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				authority = "com.android.calendar";
			} else {
				authority = "calendar";
			}
		}
		return authority;
	}

	/**
	 * Builds a Calendar provider helper class ready to use the native Android
	 * ContentProvider for Calendar items.
	 *
	 * @param context, i.e. android.content.Context.
	 */
	public CalendarProviderHelper(Context context) {
		super();
		this.context = context;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calendarSchema = new LegacyCalendarSchema(resolveAuthority());
			eventSchema = new LegacyEventSchema(resolveAuthority());
			itemSchema = new LegacyItemSchema(resolveAuthority());
		} else {
			calendarSchema = new ModernCalendarSchema(context, resolveAuthority());
			eventSchema = new ModernEventSchema(context, resolveAuthority());
			itemSchema = new ModernItemSchema(context, resolveAuthority());
		}
	}
	
	/**
	 * Parses a hexadecimal RGB color string into an ARGB color.
	 * @param colorString
	 * @return
	 */
	public static int parseColor(String colorString) {
	  // Subtracting 0x1000000 sets the alpha byte to FF: "3366CC" is 3368652, minus 16777216 gives
	  // -13408564, i.e. 0xFF3366CC. Input is expected to have at most six hex digits.
	  return Integer.parseInt(colorString, 16) - 16777216;
	}
	public static String formatColor(int argbColor) {
		StringBuilder sb = new StringBuilder("000000");
		// Subtracting 0xFF000000 clears an FF alpha byte: 0xFF0000FF gives "ff", padded to
		// "0000ff". Any other alpha gives more than six digits, and replace() throws.
		String colorString = Integer.toHexString(argbColor-0xFF000000);
		sb.replace(6-colorString.length(), 6, colorString);
		return sb.toString();
	}
	
	/**
	 * How many local calendars exist?
	 *
	 * @return the number of calendars
	 */
	public final int countCalendars() {
	  ContentResolver cr = context.getContentResolver();
	  Uri contentUri = calendarSchema.getContentUri();
	  String[] projection = {calendarSchema.getIdColumn()};
	  // Counts only calendars of the provider's local account type.
	  String selection = calendarSchema.getAccountTypeColumn() + " = ?";
	  String[] selectionArgs = {calendarSchema.getLocalAccountType()};
	  Cursor cur = null;
	  int count = 0;
	  try {
		 cur = cr.query(contentUri, projection, selection, selectionArgs, null);
	     if (null!=cur) {
	        while (cur.moveToNext()) {
	           count++;
	        }
	     }
	  } finally {
	     if (null!=cur) {
	        cur.close();
	     }
      }
      return count; 
	}

	public static String generateSyncId() {
		Random random = new Random();
		TimeZone tz = TimeZone.getDefault();
		StringBuilder sb = new StringBuilder(10+30);
		long number = random.nextLong();
		if (number < 0) number = -number;
		// 7 random base-36 digits followed by the current time
		String id = Long.toString(number % 2821109907456L + 2821109907456L, 36).substring(1);
		sb.append(id);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(tz);
		sb.append(sdf.format(new Date()));

		return sb.toString();
	}
	

}
