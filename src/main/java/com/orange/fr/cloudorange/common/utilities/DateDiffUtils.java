package com.orange.fr.cloudorange.common.utilities;

import java.util.Date;

public class DateDiffUtils {
	private final static AppLogger logger = AppLogger.forClass(DateDiffUtils.class);
	
	/**
	 * Get date difference into a numbers of day, at least 1
	 */
	public static long daysBetween(Date d1, Date d2) {
		// number of milliseconds in a day
		long millisecondsDay = 1000 * 60 * 60 * 24;

		// get milliseconds value for the 2 dates
		long millis1 = d1.getTime();
		long millis2 = d2.getTime();

		// calculate the difference in milliseconds
		long millisBetweenInDates = Math.abs(millis2 - millis1);

		// convert into days
		long dayBetweenDates = millisBetweenInDates / millisecondsDay;

		return Math.max(dayBetweenDates, 1);
	}
}
