/*
 * Shows the non-cancelable terms dialog and opens the full terms screen. showTermsDialog wires
 * each button to its own listener class. Accept starts the acceptance task, refuse logs the user
 * out, and the neutral button calls openCguActivity. The same manageLoadingDialog and fromAuthent
 * flags, and the same listener, go through to whichever path the user picks.
 */
package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.CGUOrLegalInformationActivity;
import com.orange.fr.cloudorange.common.login.CguAcceptTask;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

public class CguDialogs {

	private final static AppLogger logger = AppLogger.forClass(CguDialogs.class);

	/**
	 * Displays the terms dialog
	 * @param activity activity
	 * @param manageLoadingDialog manage loading dialog
	 * @param fromAuthent from authent
	 * @param listener cgu listener
	 */
	public static void showTermsDialog(final Activity activity, final boolean manageLoadingDialog, final boolean fromAuthent, final CguAcceptTask.CguListener listener) {
		TrackingManager.getInstance().trackTerms();

		MessageDialog dialog = new MessageDialog(activity);
		// The dialog cannot be dismissed with back, so the user must choose one of the three
		// buttons.
		dialog.setCancelable(false);
		dialog.setMessage(R.string.text_t_and_c);
		dialog.setPositiveButton(R.string.accept_button, new CguAcceptListener(listener, activity, manageLoadingDialog, fromAuthent));
		dialog.setNegativeButton(R.string.deny_button, new CguRefuseListener(fromAuthent, activity));
		dialog.setNeutralButton(R.string.see_terms_button, new CguSeeTermsListener(listener, activity, manageLoadingDialog, fromAuthent));
		dialog.show();
		// Limits the deny button's label to three lines.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setMaxLines(3);
	}

	/**
	 * Open the cgu activity
	 * @param activity activity in which opening the cgu
	 * @param manageLoadingDialog manage loading dialog
	 * @param fromAuthent from authent
	 */
	static void openCguActivity(Activity activity, boolean manageLoadingDialog, boolean fromAuthent) {
		Intent intent = new Intent(activity, CGUOrLegalInformationActivity.class);
		// The extras ask the terms screen to show the CGU document with its buttons, and pass the
		// two flags on.
		intent.putExtra("display_type", LegalDocument.CGU);
		intent.putExtra("display_buttons", true);
		intent.putExtra("manage_loading_dialog", manageLoadingDialog);
		intent.putExtra("fromAuthent", fromAuthent);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_up_in, R.anim.none);
		// The calling activity is finished, so going back from the terms screen does not return to
		// it.
		activity.finish();
	}
}
