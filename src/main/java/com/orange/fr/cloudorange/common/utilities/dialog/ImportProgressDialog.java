/*
 * Shows a contact import in a borderless dialog: a counter text and a 0–100 progress bar while
 * running, then a result title and an OK button. The caller sets the total with setContactCount,
 * reports progress with updateProgress, and calls finish at the end. The dialog cannot be
 * cancelled, so the OK button's DismissOnClickListener is how it closes.
 */
package com.orange.fr.cloudorange.common.utilities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class ImportProgressDialog extends Dialog {

	private static final AppLogger logger = AppLogger.forClass(ImportProgressDialog.class);

	TextView progressText;
	TextView titleText;

	Button okButton;

	ProgressBar progressBar;
	
	/**
	 * Contact count for the import
	 */
	int contactCount = 1;

	
	public ImportProgressDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// window features once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_import);
		// The transparent window background and wrap-content size let the layout's own drawable
		// set the visible shape of the dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		getWindow().setAttributes(lp);

		progressText = (TextView) findViewById(R.id.progressTextId);
		okButton = (Button) findViewById(R.id.endImportOkButtonId);
		okButton.setOnClickListener(new DismissOnClickListener(this));
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarId);
		titleText = (TextView) findViewById(R.id.titleImportId);
		progressBar.setMax(100);
		
		// Back presses and outside touches do not close the dialog, so it stays up until the OK
		// button dismisses it.
		this.setCancelable(false);
		
		// This runs before any setContactCount call, so the counter starts as 0 out of the default
		// total of 1.
		updateProgress(0);
	}

	/**
	 * @param contactCount the contactCount to set
	 */
	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The bar value is the integer percentage of done over total. For example, 3 of 12 gives
	 * 300/12 = 25, and 1 of 3 truncates to 33.
	 */
	public void updateProgress(int currentCount) {
		progressText.setText(String.format(MyCo.getAppContext().getResources()
		        .getString(R.string.importContactEvolution), currentCount,
		        contactCount));
		// an import without contacts counts as complete
		int newCurrentCount = this.contactCount > 0 ? (currentCount * 100) / this.contactCount : 100;
		progressBar.setProgress(newCurrentCount);
	}
	public void finish(){
		// Passing the total as the current count puts the bar at 100%, or at 100 directly when the
		// total is 0.
		updateProgress(contactCount);
		
		okButton.setVisibility(View.VISIBLE);
		logger.info("finishProgress", "Nb contact imported = "+contactCount);
		String text = "";
		// A total of zero uses a dedicated "no contact" string, and any other total picks the
		// plural form matching the count.
		if (contactCount == 0) {
			text = MyCo.getAppContext().getResources().getString(R.string.importAnyContactEnded);
		} else {
			text = MyCo.getAppContext().getResources().getQuantityString(R.plurals.importContactEnded, contactCount, contactCount);
		}
		logger.info("finishProgress", "String founded => "+text);
		titleText.setText(text);
		progressText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

}
