/*
 * Runs the logcat tool as a child process and returns its recent output as one string, for crash
 * and end-of-session reports. An optional buffer name adds "-b", and the API level chooses the
 * argument set. Output lines, each ending in a newline, go into a BoundedLinkedList created with
 * the same count of 200, and its toString is returned.
 */
package net.alremex.appgarden.sdk.data;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.alremex.appgarden.sdk.tools.BoundedLinkedList;
import net.alremex.appgarden.sdk.tools.Dlog;

/**
 * Contain logs retrieval details
 */
public class LogCatData {
	/**
	 * Used both as the logcat tail size and as the size given to the BoundedLinkedList.
	 */
	private static final int DEFAULT_TAIL_COUNT = 200;

	/**
	 * Retrieve logs
	 * @param aBuffer buffer
	 * @return collected logs
	 */
	public static String collectLogCat(String aBuffer) {
		List<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");

		if (aBuffer != null) {
			commandLine.add("-b");
			commandLine.add(aBuffer);
		}

		// For low versions, there's no tail available.
		List<String> args;
		// Both argument sets make logcat print and then exit, so the read loop below reaches end
		// of stream.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			args = Arrays.asList("-v", "time", "-d");
		}
		else {
			// With the "main" buffer the command becomes "logcat -b main -t 200 -v time".
			args = Arrays.asList("-t", new Integer(DEFAULT_TAIL_COUNT).toString(), "-v", "time");
		}

		LinkedList<String> logs = new BoundedLinkedList<String>(DEFAULT_TAIL_COUNT);

		commandLine.addAll(args);

		// TODO optimize
		StringBuffer cmd = new StringBuffer();
		// The joined command string is used only for the debug log line.
		for (int i = 0; i < commandLine.size(); i++) {
			cmd.append(commandLine.get(i)).append(" ");
		}
		Dlog.d("LogCatData.collectLogCat(" + aBuffer + ") cmd : " + cmd.toString());

		try {
			Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[] {}));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			Dlog.d("LogCatData.collectLogCat(" + aBuffer + ") Retrieving logcat output...");

			try {
				while ((line = bufferedReader.readLine()) != null) {
					logs.add(line + "\n"); // add to LinkedList
				}
			}
			finally {
				// Runs even when reading fails, so the process is always destroyed and the reader
				// closed; an IOException is logged and any lines read so far are still returned.
				process.destroy();
				bufferedReader.close();
			}
		}
		catch (IOException e) {
			Dlog.e("LogCatCollector.collectLogCat(" + aBuffer + ") could not retrieve data.", e);
		}

		return logs.toString();
	}
}
