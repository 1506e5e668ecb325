/*
 * Formats a duration as zero-padded "mm:ss", dropping any fraction of a second; the millisecond
 * variant divides by 1000 first.
 */
package com.orange.fr.cloudorange.common.utilities;

public class TimeFormatter {

	public static String formatSecondsAsTime(Number duration) {
		double ml = duration.doubleValue();

		// Minutes are never capped at 59: 125 gives "02:05", 6000 gives "100:00", and -30 gives
		// "00:00".
		int minutes = (int) (ml / 60);
		int seconds = (int) (ml - minutes * 60);

		if (minutes < 0) minutes = 0;
		if (seconds < 0) seconds = 0;
		String minutesStr = (minutes >= 10)? (""+minutes): ("0"+minutes);
		String secondsStr = (seconds >= 10)? (""+seconds): ("0"+seconds);

		return minutesStr+":"+secondsStr;
	}

	public static String formatMillisAsTime(Number millis) {
		return formatSecondsAsTime(millis.doubleValue()/1000);
	}
}
