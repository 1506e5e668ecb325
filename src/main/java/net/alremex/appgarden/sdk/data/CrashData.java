package net.alremex.appgarden.sdk.data;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.alremex.appgarden.sdk.tools.Dlog;

/**
 * Stack trace constructor
 */
public class CrashData {
	/**
	 * Stays null if building the trace threw, so getStackTrace() can return null.
	 */
	private String data = null;

	/**
	 * @param _ex exception
	 */
	public CrashData(Throwable _ex) {
		try {
			data = buildStackTrace(_ex);
		}
		catch (RuntimeException e) {
			Dlog.e("Error while retrieving crash data", e);
		}
	}

	/**
	 * @return String stack trace
	 */
	public String getStackTrace() {
		return this.data;
	}

	/**
	 * Build stack trace
	 * @param _ex exception
	 * @return String stack trace
	 */
	private String buildStackTrace(Throwable _ex) {
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);

		// unstack exceptions
		Throwable exe = _ex;
		// Each cause is printed again on its own, after its parent's trace has already listed it
		// as "Caused by".
		while (exe != null) {
			exe.printStackTrace(p);
			exe = exe.getCause();
		}

		String out = sw.toString();
		p.close();

		return out;
	}

}
