/*
 * Shown after a crash. It reads the error type and the throwable from the intent extras, starts
 * generating a zipped crash report in external storage, and asks whether to restart the
 * application. Yes goes to RestartSplashClickListener and No to RestartFinishClickListener.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.ErrorType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RestartActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkStatusOnResume = false;

		ErrorType crashError = ErrorType.Unknown;
		Throwable throwable = null;
		if(this.getIntent().getExtras() != null){
			if(this.getIntent().getExtras().containsKey("crashError")){
				// valueOf needs the exact name of an ErrorType constant; any other string throws
				// IllegalArgumentException. When the key is absent, the error type stays Unknown.
				crashError = ErrorType.valueOf(this.getIntent().getExtras().getString("crashError"));
			}
			if(this.getIntent().getExtras().containsKey("throwable")){
				throwable = (Throwable) this.getIntent().getExtras().getSerializable("throwable");
			}
		}

		final Calendar c = Calendar.getInstance();
		// The report name embeds the current time as day-month-year_hour-minute-second, so each
		// crash gets its own file under the external storage root.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.FRANCE);
		final String logPath = Environment.getExternalStorageDirectory().getPath()+"/crash_report_"+df.format(c.getTime())+".zip";
		// Report generation runs as a task, and the dialog is shown without waiting for it to
		// finish.
		new DebugUtils.ReportGenerationTask(logPath, throwable).execute();

		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(getString(R.string.titleUnexpectedError));

		// Only a debug build with an out-of-memory crash gets a different message; every other
		// case asks the user to restart and gives the report path.
		if(DebugUtils.getDebugMode() == BuildEnvironment.Debug){
			if(crashError == ErrorType.OutOfMemory) {
				dialog.setMessage("Out of memory error\n" + "Un rapport de crash a été généré ici : " + logPath);
			} else {
				dialog.setMessage("Une erreur est survenue, Voulez vous redémarrer l'application?\n" + "Un rapport de crash a été généré ici : " + logPath);
			}
		} else {
			dialog.setMessage("Une erreur est survenue, Voulez vous redémarrer l'application?\n" + "Un rapport de crash a été généré ici : " + logPath);
		}

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new RestartSplashClickListener(this));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new RestartFinishClickListener(this));

		dialog.show();
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void handleTopicMessage(TopicMessage topic) {
	}

	@Override
	protected boolean canGoBack() {
		// Returning true lets back navigation proceed normally on this screen.
		return true;
	}
}
